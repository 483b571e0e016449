/*
 * Answers every request to the web remote's page in three steps. It first checks HTTP Basic
 * credentials built from the saved preferences. It then turns a posted form body into a message
 * for MainActivity.handler. Finally it builds the status page from the static fields of
 * StreamService and MainActivity. Nothing is kept between requests.
 */
package com.bridalia;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import org.apache.http.Header;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.http.util.EntityUtils;

import java.io.IOException;

/**
 * The web remote's page at "/": behind HTTP Basic credentials equal to prefWebUser and
 * prefWebPass, it shows the streaming state; its form posts "action=start" or "action=stop",
 * which send messages 1 and 2 to the main screen's handler.
 */
public class RootRequestHandler implements HttpRequestHandler {

	private final Context context;

	public RootRequestHandler(Context context) {
		this.context = context;
	}

	@Override
	public void handle(HttpRequest request, HttpResponse response, HttpContext httpContext) throws IOException {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Read on every request, so a change to prefWebUser or prefWebPass applies to the very
		// next request.
		String credentials = prefs.getString("prefWebUser", "") + ":" + prefs.getString("prefWebPass", "");
		Header authorization = request.getFirstHeader("Authorization");

		// The header must match exactly; NO_WRAP keeps the encoded text free of a trailing line
		// break that would make the comparison fail.
		if (authorization == null || !authorization.getValue().equals(
				"Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP))) {
			// A 401 with a WWW-Authenticate challenge makes a browser ask for the user name and
			// password and send the request again.
			response.setStatusCode(HttpStatus.SC_UNAUTHORIZED);
			response.setHeader("WWW-Authenticate", "Basic realm=\"BridaLia\"");
			return;
		}

		String form = request instanceof HttpEntityEnclosingRequest
				? EntityUtils.toString(((HttpEntityEnclosingRequest) request).getEntity()) : "";
		// The whole body must equal one of the two strings; a GET, an empty body or any other
		// field gives 0, which sends no message and only shows the page.
		int what = form.equals("action=start") ? 1 : form.equals("action=stop") ? 2 : 0;
		// sendEmptyMessage only queues the message, so the streaming state printed below may still
		// be the old one; without a handler the action is dropped but the page still renders.
		if (what != 0 && MainActivity.handler != null) MainActivity.handler.sendEmptyMessage(what);

		// The literal that follows closes the head, so html_header must leave it open;
		// html_refresh_1sec is added only after an action was sent.
		String page = context.getString(R.string.html_header)
				+ (what != 0 ? context.getString(R.string.html_refresh_1sec) : "")
				+ "</head><body><h1>BridaLia</h1>"
				+ "<p>Streaming: " + (StreamService.isStreaming ? "on" : "off") + "</p>"
				+ "<p>Status: " + MainActivity.statusMessage + "</p>"
				+ "<p>Address: " + StreamService.localAddress + "</p>"
				+ "<form method='post'><button name='action' value='start'>Start</button> "
				+ "<button name='action' value='stop'>Stop</button></form>"
				+ "</body></html>";
		response.setStatusCode(HttpStatus.SC_OK);
		response.setEntity(new StringEntity(page, ContentType.create("text/html", "UTF-8")));
	}
}
