package com.solritro.app.lite;

/** Empty placeholder class referenced from shared code. */
public class LiteDummy {

}
