package com.solritro.app.comm;

/**
 * Declares no attribute ids, so the class holds nothing but its constructor.
 */
public final class R$attr {
        public R$attr() {}
    }
