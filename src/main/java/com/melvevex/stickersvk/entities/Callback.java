package com.melvevex.stickersvk.entities;

/**
 * Empty subclass; it adds nothing to com.melvevex.apphelpers.Callback.
 */
public abstract class Callback extends com.melvevex.apphelpers.Callback {
}
