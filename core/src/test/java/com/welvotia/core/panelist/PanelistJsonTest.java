/*
 * Checks the JSON mapping of the panelist types through one Jackson ObjectMapper. A registration
 * is built with setters and written out, and its snake_case keys are checked in the output. Then
 * answers shaped like a server's are read back into the answer types. Those answers carry keys the
 * types do not declare, so the reads pass only if the mapping ignores unknown properties.
 */
package com.welvotia.core.panelist;

import static org.junit.Assert.*;

import java.util.Collections;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;

public class PanelistJsonTest {

    /**
     * One mapper serves every write and read in the test, so all of them go through the same
     * default configuration.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    @Test
    public void writesARegistrationAndReadsTheAnswers() throws Exception {
        VADevice device = new VADevice();
        device.setModel("Pixel");
        VADeviceProperties properties = new VADeviceProperties();
        properties.setDevice(device);
        VAPanelistDevice panelistDevice = new VAPanelistDevice();
        panelistDevice.setUniqueDeviceId("udid-1");
        panelistDevice.setProperties(properties);
        VAMeterApp meter = new VAMeterApp();
        meter.setVersion("2.3.1");
        panelistDevice.setMeterApp(meter);
        VAPanelist panelist = new VAPanelist();
        panelist.setUsername("anna@example.com");
        panelist.setPanelistDevices(Collections.singletonList(panelistDevice));

        // The asserted substrings show that unset fields are written as null. They also show that
        // the nested device and meter objects are written with manufacturer before model and name
        // before version.
        String json = mapper.writeValueAsString(panelist);
        assertTrue(json, json.contains("\"username\":\"anna@example.com\""));
        assertTrue(json, json.contains("\"unique_device_id\":\"udid-1\""));
        assertTrue(json, json.contains("\"device\":{\"manufacturer\":null,\"model\":\"Pixel\"}"));
        assertTrue(json, json.contains("\"meter\":{\"name\":null,\"version\":\"2.3.1\"}"));

        // "new_field" and the meter's "x" are not fields of these types, yet the read must succeed
        // and still fill the known fields.
        VAPanelistDevice answer = mapper.readValue("{\"device_id\":501,\"new_field\":1,"
                + "\"panelist_portal_url\":\"https://panel/1\",\"meter\":{\"version\":\"2\",\"x\":0}}", VAPanelistDevice.class);
        assertEquals(Integer.valueOf(501), answer.getDeviceId());
        assertEquals("https://panel/1", answer.getPanelistPortalUrl());
        assertNotNull(answer.getMeterApp());

        // Here properties is a JSON array, read into a list whose first element carries the
        // model_name.
        VAPanelistSearchedDevice searched = mapper.readValue("{\"unique_device_id\":\"u\",\"properties\":[{\"model_name\":\"P\","
                + "\"home_carrier\":{\"mcc\":\"262\",\"mnc\":\"01\"},\"device\":{\"model\":\"P\"},"
                + "\"operating_system\":{\"os_name\":\"Android\"}}]}", VAPanelistSearchedDevice.class);
        assertEquals("P", searched.getProperties().get(0).getModelName());

        VAPanelistStatus status = mapper.readValue("{\"active\":true,\"devices\":[{\"device_id\":2,\"status\":\"active\"}]}",
                VAPanelistStatus.class);
        assertEquals("active", status.getDevices().get(0).getStatus());
        // An error body holding only error_code maps to the error type's code.
        assertEquals(13, mapper.readValue("{\"error_code\":13}", VAPanelistAPIError.class).getErrorCode());
    }
}
