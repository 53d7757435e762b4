/*
 * An empty BaseActivity subclass holding one shared, mutable static signup message.
 */
package com.solsanor.garvodex;

import app.home.BaseActivity;

public class PlansSignupActivity extends BaseActivity {

    public static String signupMessage = "";

}
