package com.maven.mavenflip.model;

import java.io.Serializable;

/** The signed-in user's profile handed to MavenFlipBaseActivity.Login; the sign-ins here carry none. */
public class LoginUser implements Serializable {
}
