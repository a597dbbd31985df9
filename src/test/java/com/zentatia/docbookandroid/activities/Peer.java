/*
 * Acts as a second client of the stub REST server, so tests can create and read messages as
 * another user. The constructor trades a password for a consumer key and secret, and `open` adds
 * them to every later request as an OAuth Authorization header. `send` posts a message as JSON,
 * then uploads each photo as its own multipart request addressed by the new message's id and the
 * photo's index. All relative requests go through `call`, which turns any status of 300 or more
 * into an exception and returns the body as UTF-8 text.
 */
package com.zentatia.docbookandroid.activities;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

import com.zentatia.dto.Message;

/**
 * Another user of the server, talking to it over HTTP with a key of its own, so tests can set up
 * messages without touching the app's singletons.
 */
public class Peer {
	/**
	 * Base URL for every path given to `call`; `get` takes a full URL and does not add this
	 * prefix.
	 */
	private static final String REST = "http://localhost:8765/rest";
	private final String key;
	private final String secret;

	public Peer(String email, String password) throws Exception {
		// While this call runs, `key` is still null, so `open` adds no Authorization header and
		// the password goes in its own header. `getString` throws if the response lacks either
		// field.
		JSONObject k = new JSONObject(call("POST", "/secure/key?username=" + email, null, null, password));
		key = k.getString("consumerKey");
		secret = k.getString("consumerSecret");
	}

	/** Sends a message in the JSON form the app sends, with the given photos; returns its id. */
	public int send(int toPhysicianId, String subject, String body, Integer replyingTo, byte[]... photos) throws Exception {
		Message m = new Message();
		m.setToPhysicianId(toPhysicianId);
		m.setSubject(subject);
		m.setBody(body);
		m.setPriority("urgent");
		m.setPatientName("Ann Lee");
		m.setReplyingToId(replyingTo);
		m.setTimeCreated(new Date());
		JSONObject json = m.toJson();
		// `toJson` must produce a `patientInfo` object or `getJSONObject` throws; the birthday is
		// added as a plain string after conversion.
		json.getJSONObject("patientInfo").put("birthday", "1/2/80");
		// The message is created first so that its returned `messageId` can address the attachment
		// uploads below.
		int id = new JSONObject(call("POST", "/messages/sent/0", "application/json", json.toString().getBytes(StandardCharsets.UTF_8), null)).getInt("messageId");
		// Each photo is sent as a separate request with its index as the attachment number, so two
		// photos go to `attachments/0` and `attachments/1`.
		for (int n = 0; n < photos.length; n++) {
			ByteArrayOutputStream part = new ByteArrayOutputStream();
			// The multipart body is built by hand. Boundary 01010 must match the Content-Type
			// passed to `call`, and the closing delimiter adds two trailing dashes. The headers
			// are encoded as ISO-8859-1 so each character is one byte, and the image bytes are
			// written unchanged.
			part.write(("--01010\r\nContent-Disposition: form-data; name=\"attachmentFile\"; filename=\"p.jpg\"\r\n"
					+ "Content-Type: image/jpeg\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			part.write(photos[n]);
			part.write("\r\n--01010--\r\n".getBytes(StandardCharsets.ISO_8859_1));
			call("POST", "/messages/sent/" + id + "/attachments/" + n, "multipart/form-data; boundary=01010", part.toByteArray(), null);
		}
		return id;
	}

	/** A JPEG photo of the given size. */
	public static byte[] jpeg(int width, int height) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The pixels are never set, so the image is black; only its size varies.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
		return out.toByteArray();
	}

	public JSONArray folder(String name) throws Exception {
		return new JSONArray(call("GET", "/messages/" + name, null, null, null));
	}

	public JSONObject message(int id) throws Exception {
		return new JSONObject(call("GET", "/messages/inbox/" + id, null, null, null));
	}

	public void update(int id, String field, boolean value) throws Exception {
		// The body is a one-field JSON object such as `{field: value}`.
		call("PUT", "/messages/inbox/" + id, "application/json", new JSONObject().put(field, value).toString().getBytes(StandardCharsets.UTF_8), null);
	}

	public byte[] get(String url) throws Exception {
		// Unlike `call`, this sends no body and checks no status; on error statuses
		// `getInputStream` itself throws an `IOException`.
		HttpURLConnection c = open("GET", url);
		return c.getInputStream().readAllBytes();
	}

	private String call(String method, String path, String type, byte[] body, String password) throws Exception {
		HttpURLConnection c = open(method, REST + path);
		// Only the constructor's key request passes a password.
		if (password != null) {
			c.setRequestProperty("password", password);
		}
		if (body != null) {
			c.setRequestProperty("Content-Type", type);
			// `setDoOutput` must come before `getOutputStream`, and closing the stream completes
			// the request body. The content type is only set when there is a body.
			c.setDoOutput(true);
			try (OutputStream os = c.getOutputStream()) {
				os.write(body);
			}
		}
		// `getResponseCode` sends the request if it has not gone yet, so both redirects and errors
		// end here with the method and path in the message.
		if (c.getResponseCode() >= 300) {
			throw new IllegalStateException(method + " " + path + " -> " + c.getResponseCode());
		}
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	private HttpURLConnection open(String method, String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestMethod(method);
		// `key` is null only during the constructor's key request. The signature is in PLAINTEXT
		// form: the consumer secret, then "&", then an empty token secret.
		if (key != null) {
			c.setRequestProperty("Authorization", "OAuth realm=\"\",oauth_consumer_key=\"" + key + "\",oauth_signature=\"" + secret + "&\"");
		}
		return c;
	}
}
