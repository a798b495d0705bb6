package com.ixveza.teoscontrol;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class TeosControlServiceTest {

    static String get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void servesSystemInfoOnHttpAndHttps() throws Exception {
        Robolectric.buildService(TeosControlService.class).create().startCommand(0, 1);
        for (String url : new String[]{"http://localhost:5544/system/info", "https://localhost:5545/system/info"}) {
            String info = get(url);
            assertTrue(info, info.contains("\"result\": true") && info.contains("\"AppVersion\": \"1.54\""));
        }
    }
}
