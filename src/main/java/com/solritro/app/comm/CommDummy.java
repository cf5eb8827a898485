package com.solritro.app.comm;

/** Empty placeholder class referenced from shared code. */
public class CommDummy {

}
