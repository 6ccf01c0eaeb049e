package com.sollanor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.net.http.HttpResponse;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

class MyEasyLocalServiceTest {

    @Test
    void startedServiceAnswersJsonWithCorsHeaderAndLogs() throws Exception {
        File scanners = new File(System.getenv("SCANNER_STUB_DIR"));
        FileUtils.deleteDirectory(scanners);
        HttpResponse<String> failed = ServiceTestSupport.get("/scannerConfig?powerShell=false");
        assertEquals(500, failed.statusCode());
        assertEquals("*", failed.headers().firstValue("Access-Control-Allow-Origin").orElse(null));

        scanners.mkdirs();
        HttpResponse<String> response = ServiceTestSupport.get("/scannerConfig?powerShell=false");

        assertEquals(200, response.statusCode());
        assertEquals("*", response.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
        assertTrue(response.headers().firstValue("Content-Type").orElse("").startsWith("application/json"));
        JsonNode json = new ObjectMapper().readTree(response.body());
        assertEquals(0, json.get("errCode").asInt());
        assertTrue(json.has("scannerConfig"));
        assertTrue(new File(MyEasyLocalServiceConfiguration.getConfigDir(), "mels.log").length() > 0);

        assertEquals(404, ServiceTestSupport.get("/inconnu").statusCode());
    }
}
