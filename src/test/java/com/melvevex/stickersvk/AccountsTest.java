package com.melvevex.stickersvk;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.melvevex.stickersvk.activity.ActivityLogin;
import com.melvevex.stickersvk.db.DBHelper;
import com.melvevex.stickersvk.vk.VkApi;
import com.vk.sdk.VKServiceActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubserver.AppRunner;
import stubserver.StubServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Signing in, and the accounts screen (FragmentProfiles) from the drawer header: add, switch and remove an account. */
public class AccountsTest extends StubbedAppTest {

    /** Answers the SDK's sign-in screen, which activity has just started, with the token of a user. */
    static void answerSignIn(Activity activity, String token, String userId) {
        Intent signIn = shadowOf(activity).getNextStartedActivity();
        assertEquals(VKServiceActivity.class.getName(), signIn.getComponent().getClassName());
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK,
                new Intent().putExtra("access_token", token).putExtra("user_id", userId));
    }

    /** Signs in on the login screen that caller started (or on its own when caller is null); returns the screen. */
    static ActivityLogin signIn(Activity caller, String token, String userId) {
        Intent intent = caller == null ? new Intent() : shadowOf(caller).getNextStartedActivity();
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class, intent).setup().get();
        login.findViewById(R.id.btnLogin).performClick();
        answerSignIn(login, token, userId);
        await("the login screen to close", login::isFinishing);
        if (caller != null)
            shadowOf(caller).receiveResult(intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        return login;
    }

    /** The row of a list in the topmost window (a popup menu, a dialog) that shows text, or null. */
    private static View row(String text) {
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        for (int i = windows.size() - 1; i >= 0; i--) {
            View item = findText(windows.get(i), text);
            while (item != null && !(item.getParent() instanceof AdapterView))
                item = item.getParent() instanceof View ? (View) item.getParent() : null;
            if (item != null)
                return item;
        }
        return null;
    }

    static void clickRow(String text) {
        await("the row " + text, () -> row(text) != null);
        View item = row(text);
        AdapterView<?> list = (AdapterView<?>) item.getParent();
        int position = list.getPositionForView(item);
        list.performItemClick(item, position, list.getItemIdAtPosition(position));
    }

    /** Opens the accounts from the drawer header's profile menu. */
    private static MainActivity openAccounts() throws Exception {
        MainActivity main = (MainActivity) AppRunner.launch().get();
        view(main, R.id.imgBtnProfileMenu).performClick();
        clickRow(main.getString(R.string.title_accounts));
        await("the accounts", () -> ShadowDialog.getLatestDialog() != null);
        return main;
    }

    private static String headerName(Activity main) {
        return ((TextView) view(main, R.id.textViewUserName)).getText().toString();
    }

    @Test
    public void signingInFromAccountsStoresTheTokenListsTheAccountAndNamesItInTheHeader() throws Exception {
        MainActivity main = openAccounts();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnAddProfile).performClick();
        signIn(main, "token-user-101", "101");

        assertEquals("token-user-101", new VkApi().getToken());
        assertEquals("101", VkApi.getUserId());
        assertEquals("Алекс Тестов", headerName(main));
        assertTrue(main.isFinishing());

        MainActivity again = openAccounts();
        assertEquals("Алекс Тестов", headerName(again));
        await("the account in the list", () -> row("Алекс Тестов") != null);
    }

    @Test
    public void aTokenTheServerDoesNotKnowIsRefusedAndNothingIsStored() throws Exception {
        MainActivity main = openAccounts();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnAddProfile).performClick();
        ActivityLogin login = signIn(main, "token-nobody", "999");

        assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
        await("the toast", () -> main.getString(R.string.toast_token_is_invalid).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(VkApi.isAuthorized());
        assertTrue(DBHelper.getInstance().getProfiles().isEmpty());
        assertEquals(main.getString(R.string.app_name), headerName(main));
    }

    @Test
    public void switchingAccountsMakesTheNextApiCallUseTheOtherToken() throws Exception {
        signIn(null, "token-user-102", "102");
        signIn(null, "token-user-101", "101");
        MainActivity main = openAccounts();
        clickRow("Мария Друг");
        clickRow(main.getString(R.string.menu_title_select_account));
        await("the switch", main::isFinishing);

        assertEquals("102", VkApi.getUserId());
        assertEquals("Мария Друг", headerName(main));
        assertEquals(102, new VkApi().vkapi("users.get").getResponseArray().getJSONObject(0).getInt("id"));
    }

    @Test
    public void removingTheActiveAccountSignsOut() throws Exception {
        signIn(null, "token-user-101", "101");
        MainActivity main = openAccounts();
        clickRow("Алекс Тестов");
        clickRow(main.getString(R.string.menu_title_delete_account));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        await("the sign-out", () -> !VkApi.isAuthorized());
        assertTrue(DBHelper.getInstance().getProfiles().isEmpty());
        assertEquals(main.getString(R.string.text_not_authorized),
                ((TextView) view(main, R.id.textViewUserStatus)).getText().toString());
    }

    @Test
    public void aTokenTheServerNoLongerAcceptsSendsTheDialogsToSignIn() throws Exception {
        signIn(null, "token-user-101", "101");
        StubServers.store().map("tokens").remove("token-user-101");

        MainActivity main = (MainActivity) AppRunner.launch().get();
        main.findViewById(R.id.navigation_dialogs).performClick();
        await("the sign-in screen", () -> {
            Intent started = shadowOf(main).peekNextStartedActivity();
            return started != null && ActivityLogin.class.getName().equals(started.getComponent().getClassName());
        });
        assertFalse(VkApi.isAuthorized());
    }
}
