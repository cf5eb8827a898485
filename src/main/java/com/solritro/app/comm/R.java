package com.solritro.app.comm;

public final class R {
}
