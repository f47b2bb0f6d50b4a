/*
 * Checks that BaseJsonRequest turns a UTF-8 response body into the requested entity type, whether
 * a JSON object, a JSON array or an XML-bound class. An empty body must count as a success with a
 * null result, and a body that does not fit the type must fail with ParseError. The helper feeds a
 * raw NetworkResponse straight to parseNetworkResponse, so no queue or network is involved. A
 * separate test pins GetSmsesRequest.DateFilter to its numeric codes.
 */
package com.selnebex.SMSAddict.network.requests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.selnebex.SMSAddict.AppTestRunner;
import com.selnebex.SMSAddict.entities.json.DefaultResponse;
import com.selnebex.SMSAddict.entities.xml.NotificationsSettings;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.nio.charset.StandardCharsets;

@RunWith(AppTestRunner.class)
public class BaseJsonRequestTest {

    /**
     * Both listeners are null and the URL is never contacted, because the parse result is returned
     * directly instead of being delivered.
     */
    private static <T> Response<T> parse(Class<T> type, String body) {
        BaseJsonRequest<T> request = new BaseJsonRequest<>(Request.Method.POST, "http://sms-host.example/x.php",
                type, null, null);
        return request.parseNetworkResponse(new NetworkResponse(body.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void readsJsonObjectsArraysAndXmlEntities() {
        DefaultResponse object = parse(DefaultResponse.class,
                "{\"success\":1,\"alertTitle\":\"Hi\",\"alertMessage\":\"Done\"}").result;
        assertEquals(1, object.getSuccess());
        assertEquals("Done", object.getAlertMessage());

        DefaultResponse[] array = parse(DefaultResponse[].class,
                "[{\"success\":0,\"alertTitle\":\"No\",\"alertMessage\":\"Already\"}]").result;
        assertEquals(1, array.length);
        assertEquals("No", array[0].getAlertTitle());

        // The body holds an extra element the checks never read, so this parse has to accept
        // elements beyond the ones asserted on.
        NotificationsSettings xml = parse(NotificationsSettings.class,
                "<entries><sett><success>1</success><gm>1</gm><gn>0</gn><trendam>1</trendam>"
                        + "<trendpm>0</trendpm><mention>1</mention><extra>x</extra></sett></entries>").result;
        assertEquals(1, xml.getSettings().getGoodMorning());
        assertEquals(0, xml.getSettings().getGoodNight());
        assertEquals(1, xml.getSettings().getMention());

        // SendLikeCommentRequest's callers read an empty answer as a null result
        Response<DefaultResponse> empty = parse(DefaultResponse.class, "");
        assertTrue(empty.isSuccess());
        assertNull(empty.result);
    }

    @Test
    public void anUnreadableBodyIsAParseError() {
        assertTrue(parse(DefaultResponse.class, "<html>Server error</html>").error instanceof ParseError);
        // A JSON object given where an array is requested, and JSON given where XML is expected,
        // must both come back as parse errors.
        assertTrue(parse(DefaultResponse[].class, "{\"success\":1}").error instanceof ParseError);
        assertTrue(parse(NotificationsSettings.class, "{\"success\":1}").error instanceof ParseError);
    }

    @Test
    public void dateFilterFollowsTheSpinnerOrder() {
        GetSmsesRequest.DateFilter[] expected = {GetSmsesRequest.DateFilter.DAY, GetSmsesRequest.DateFilter.WEEK,
                GetSmsesRequest.DateFilter.MONTH, GetSmsesRequest.DateFilter.YEAR, GetSmsesRequest.DateFilter.ALL_TIME};
        // Codes 1 to 5 map in order, so 3 gives MONTH and 5 gives ALL_TIME, and getValue returns
        // the code fromValue was given; 0 and 6 lie outside this range and give null.
        for (int value = 1; value <= 5; value++) {
            assertEquals(expected[value - 1], GetSmsesRequest.DateFilter.fromValue(value));
            assertEquals(value, GetSmsesRequest.DateFilter.fromValue(value).getValue());
        }
        assertNull(GetSmsesRequest.DateFilter.fromValue(0));
        assertNull(GetSmsesRequest.DateFilter.fromValue(6));
    }
}
