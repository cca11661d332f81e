package com.google.android.ump;

// Stand-in for the User Messaging Platform (not served): only the members the app calls. Consent is not
// required here, so ads may be requested.
public class FormError {
}
