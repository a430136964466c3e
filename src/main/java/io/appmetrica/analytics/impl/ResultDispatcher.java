/*
 * Pushes incoming reports to registered observers and answers queued result requests through
 * ResultSender. The constructor builds the filter from the startup parameters, starts the session
 * store with the filter's startup info, then builds the encoder and flusher from them, and
 * registers itself with the reporter factory last. Each received report is stored, parsed, encoded
 * and sent to every observer. Pending requests whose bundle matches are answered and dropped,
 * while the rest stay queued and trigger a flush. A failure answers every pending request with the
 * error and empties the queue.
 */
package io.appmetrica.analytics.impl;

import android.content.Context;
import android.os.ResultReceiver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ResultDispatcher implements ReportSource, ReportObserver, StartupObserver {

    private final AppConfig config;
    private final ReportFlusher<ResultDispatcher> flusher;
    private final ReportRouter<RouteKey, ResultDispatcher> router;
    private final StartupStateHolder startupState;
    private final ReportFilter filter;

    private final ObserverRegistry<ReportObserverItem> observers;
    private final ParamsEncoder paramsEncoder;

    /**
     * Requests waiting for a matching report. They are read and changed only under lock.
     */
    private ArrayList pendingRequests = new ArrayList();
    private final Object lock = new Object();
    private final TaskExecutor executor;
    private final SessionStore sessionStore;

    ResultDispatcher(
        Context context,
        ReporterFactory reporterFactory,
        AppConfig config,
        StartupData startupData,
        StartupStateHolder startupStateHolder,
        ObserverRegistry observers,
        ReportRouterFactory reportRouterFactory,
        SessionStore sessionStore,
        TaskExecutor executor
    ) {
        Context appContext = context.getApplicationContext();
        this.config = config;
        this.startupState = startupStateHolder;
        this.observers = observers;

        this.router = ReportRouterFactory.createRouter(this);

        this.filter = reporterFactory.createFilter(appContext, config, startupData.params);
        this.sessionStore = sessionStore;
        // The session store needs the filter's startup info, so the filter must be built first.
        // The encoder on the next line uses both.
        this.sessionStore.init(appContext, filter.getStartupInfo());

        this.paramsEncoder = ReportFilterFactory.createEncoder(this.filter, sessionStore, appContext);

        this.flusher = reportRouterFactory.createFlusher(this, this.filter);
        this.executor = executor;

        // Registration comes after every field is assigned, so the factory receives a fully built
        // dispatcher.
        reporterFactory.register(config, this);
    }

    @Override
    public final AppConfig getConfig() {
        return this.config;
    }

    public final void updateStartupState(StartupData.StartupState state) {
        this.startupState.update(state);
    }

    public final StartupData.StartupState getStartupState() {
        return this.startupState.getState();
    }

    public final synchronized void removeObserver(ReportObserverItem observer) {
        observers.remove(observer);
    }

    public final synchronized void addObserver(ReportObserverItem observer) {
        this.observers.add(observer);
        // A new observer gets the current startup parameters at once, instead of waiting for the
        // next report.
        HashMap startupParams = ParamsParser.parse(filter.getStartupInfo().getParams());
        observer.onReport(this.paramsEncoder.encode(startupParams));
    }

    public final void routeRequest(RouteTarget target, ReportObserverItem observer) {
        this.router.route(target, observer);
    }

    @Override
    public final void onReportReceived(ReportBundle reportBundle) {
        // The bundle is stored before observers are notified, and outside the lock.
        sessionStore.store(reportBundle);
        synchronized (this.lock) {
            for (ReportCallback reportObserverItem : observers.getAll()) {
                HashMap params = ParamsParser.parse(reportBundle.getData());
                reportObserverItem.onReport(this.paramsEncoder.encode(params));
            }

            ArrayList<PendingRequest> pending = new ArrayList<PendingRequest>();
            // For example, with three pending requests of which one matches, that one is answered,
            // the other two are kept and a flush is requested.
            for (PendingRequest request : (ArrayList<PendingRequest>) this.pendingRequests) {
                if (request.matches(reportBundle)) {
                    ResultSender.send(
                        request.getReceiver(),
                        this.paramsEncoder.encode(request.getParams())
                    );
                } else {
                    pending.add(request);
                }
            }

            // The list is rebuilt from the kept requests rather than changed while it is being
            // iterated.
            this.pendingRequests = new ArrayList<PendingRequest>(pending);

            if (!pending.isEmpty()) {
                this.flusher.flush();
            }
        }
    }

    @Override
    public final void onReportFailed(ReportError error) {
        synchronized (this.lock) {
            // Each request gets the error together with its own encoded parameters.
            for (PendingRequest request : (ArrayList<PendingRequest>) this.pendingRequests) {
                ResultSender.send(
                    request.getReceiver(),
                    error,
                    this.paramsEncoder.encode(request.getParams())
                );
            }
            this.pendingRequests.clear();
        }
    }

    public final void processPendingRequest(PendingRequest pendingRequest) {
        // A null request still reaches the filter, with empty parameters, null tags and a null
        // receiver.
        Map<String, String> reportParams = pendingRequest != null ? pendingRequest.getParams() : new HashMap<String, String>();
        List<String> tags = pendingRequest != null ? pendingRequest.getTags() : null;
        ResultReceiver receiver = pendingRequest != null ? pendingRequest.getReceiver() : null;

        boolean filterMatched = filter.filter(tags, reportParams);

        // A request the filter rejects is answered at once with its own parameters.
        if (!filterMatched) {
            ResultSender.send(
                receiver,
                this.paramsEncoder.encode(reportParams)
            );
        }

        // When routing is on, a matched request is queued and a flush is requested, even if
        // nothing was added. When routing is off, a matched request is answered here, so each
        // request is sent at most once in this method.
        if (filter.shouldRoute()) {
            synchronized (this.lock) {
                if (filterMatched && pendingRequest != null) {
                    this.pendingRequests.add(pendingRequest);
                }
            }
            this.flusher.flush();
        } else if (filterMatched) {
            ResultSender.send(
                receiver,
                this.paramsEncoder.encode(reportParams)
            );
        }
    }

    public final void scheduleReceiver(ResultReceiver receiver) {
        // The receiver is handled on the executor rather than on the calling thread.
        executor.execute(new ReceiverTask(receiver));
    }

    @Override
    public final void onStartupChanged(StartupData data) {
        // The filter parameters are updated before the startup state.
        this.filter.updateParams(data.params);
        this.startupState.update(data.state);
    }
}
