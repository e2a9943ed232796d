/*
 * Tests password login for the web pages. Each test first stores the password "secret", and
 * password_protected then decides whether a login is asked. A correct POST to / sets a session
 * cookie, which the tests send back by hand. Sessions are checked to survive a server restart
 * through the sessionrecord table until the expiry stored there has passed.
 */
package com.mellalor.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Marker of a directory listing page.
     */
    private static final String LISTING = "Index of:";
    /**
     * Marker of the login form: its password input.
     */
    private static final String LOGIN_FORM = "name=\"password\"";

    @Rule
    public final AppDriver phone = new AppDriver();

    @Before
    public void setUp() throws Exception {
        phone.setting("password", "secret");
    }

    /**
     * Sends the body a login form would submit. The test passwords are plain letters, so they need
     * no URL encoding.
     */
    private AppDriver.Reply post(String password) throws Exception {
        return phone.send("POST", "/", null, "application/x-www-form-urlencoded",
                ("password=" + password).getBytes(StandardCharsets.UTF_8));
    }

    /** Logs in and returns the session cookie, as the browser sends it back. */
    private String logIn() throws Exception {
        AppDriver.Reply reply = post("secret");
        assertTrue(reply.body, reply.body.contains("window.location = \"/\""));
        assertTrue(reply.setCookie, reply.setCookie.startsWith(Helper.sessionidField + "="));
        // Keeps only name=value, the part before the first ';' where the cookie's attributes
        // start, as a browser's Cookie header does.
        return reply.setCookie.substring(0, reply.setCookie.indexOf(';'));
    }

    @Test
    public void passwordOffAsksNoLogin() throws Exception {
        // password_protected is left unset here, so the stored password alone does not make the
        // server ask for a login.
        phone.launch();
        phone.start();
        assertTrue(phone.get("/").body.contains(LISTING));
    }

    @Test
    public void onlyTheRightPasswordGivesTheListing() throws Exception {
        phone.setting("password_protected", true);
        phone.launch();
        phone.start();
        AppDriver.Reply login = phone.get("/");
        assertTrue(login.body, login.body.contains(LOGIN_FORM));
        // The login page names the app and the address it is served at.
        assertTrue(login.body.contains(phone.activity.getString(R.string.app_name) + " at 127.0.0.1:"));

        phone.file("docs/a.txt", "a");
        // An upload with no session writes nothing.
        phone.upload(null, "new.txt", "no session");
        assertFalse(new File(phone.storage, "docs/new.txt").exists());

        AppDriver.Reply again = post("wrong");
        assertTrue(again.body, again.body.contains("password was wrong"));

        String cookie = logIn();
        assertTrue(phone.send("GET", "/", cookie, null, null).body.contains(LISTING));
        phone.upload(cookie, "new.txt", "logged in");
        assertTrue(new File(phone.storage, "docs/new.txt").exists());
        // Logging in also shows up in the status text on the phone's screen.
        assertTrue(phone.status(), phone.status().contains(phone.activity.getString(R.string.user_auth_Str)));
    }

    @Test
    public void sessionOutlivesARestartButNotItsExpiry() throws Exception {
        phone.setting("password_protected", true);
        phone.launch();
        phone.start();
        String cookie = logIn();
        // Stopping and starting makes a new WebServer, which must reload the session from the
        // database.
        phone.stop();
        phone.start();
        assertTrue(phone.send("GET", "/", cookie, null, null).body.contains(LISTING));
        phone.stop();

        // The session was stored two days ago: it expired yesterday.
        ContentValues expired = new ContentValues();
        // Sets the expiry to one day before now. The update must touch exactly one row, the
        // session from the single login.
        expired.put("expiretime", System.currentTimeMillis() / 1000 - 24 * 60 * 60);
        SQLiteDatabase db = phone.app.openOrCreateDatabase("filemanager.db", Context.MODE_PRIVATE, null);
        assertEquals(1, db.update("sessionrecord", expired, null, null));
        db.close();
        phone.start();
        // After a restart, the expired session gets the login form again.
        assertTrue(phone.send("GET", "/", cookie, null, null).body.contains(LOGIN_FORM));
    }
}
