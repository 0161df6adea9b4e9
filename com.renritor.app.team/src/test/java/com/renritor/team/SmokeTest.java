package com.renritor.team;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.jkiss.dbeaver.model.auth.SMAuthStatus;
import org.junit.jupiter.api.Test;

class SmokeTest {
    @Test
    void signsIn() throws Exception {
        try (TestServer server = TestServer.start()) {
            assertEquals(SMAuthStatus.SUCCESS, server.authenticate("admin", "admin").getAuthStatus());
            assertEquals("admin", server.signIn(null, "admin", "admin").getUserName());
        }
    }
}
