/*
 * Static helpers that talk to one remote API endpoint, each through an AsyncTask. Network work
 * runs in doInBackground, while dialogs, toasts and chained calls run in onPreExecute and
 * onPostExecute on the main thread. Every request is a multipart POST whose text part "request"
 * holds a JSON object with an "action" field, and only the first line of each reply is read.
 * authenticate calls registerUser whenever its check does not come back true. shareModel uploads a
 * file and then opens a Facebook share dialog that links to the uploaded model.
 */
package com.prisalor.myroom;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class Server {

	public static String savedScreenShootImageFileName;

	public static void authenticate(final String email,
			final String facebookID, final String fullName,
			final Context context) {
		// Yields true only when the reply's first line parses as JSON whose "result" is the string
		// "true".
		AsyncTask<Void, Void, Boolean> authenticateTask = new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}
			@Override
			public Boolean doInBackground(Void... params) {
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(
						"http://models.example/api/index.php");
				Boolean isSuccess = false;
				try {
					JSONObject jPostObject = new JSONObject();
					jPostObject.put("email", email);
					jPostObject.put("facebook_id", facebookID);
					jPostObject.put("action", "auth");
					HttpEntity entity = MultipartEntityBuilder
							.create()
							.addTextBody("request", jPostObject.toString())
							.build();
					// Writes the body to memory only to print it to stdout. The buffer's size hint
					// comes from the entity's content length.
					ByteArrayOutputStream out = new ByteArrayOutputStream(
							(int) entity.getContentLength());
					entity.writeTo(out);
					String entityContentAsString = new String(
							out.toByteArray());
					System.out.println(entityContentAsString);
					httppost.setEntity(entity);
					// execute HTTP post request
					HttpResponse response = httpclient.execute(httppost);
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(response.getEntity()
									.getContent(), "UTF-8"));
					// read first line
					String json = reader.readLine();
					JSONObject jsonResult = new JSONObject(json);
					String phpResult = jsonResult.optString("result");
					if (phpResult.equals("true")) // If PHP code result is true ,
						// the user exists on server
						isSuccess = true;
					else // PHP results is false ,user does not exits on server !
						isSuccess = false;
				} catch (Exception e) {
					e.printStackTrace();
				}
				return isSuccess;
			}
			@Override
			protected void onPostExecute(Boolean isUserExist) {
				// doInBackground always returns a non-null Boolean, so unboxing it here cannot
				// throw.
				if (!isUserExist) // If user is not exits on server, register him
					// to server
					Server.registerUser(email, fullName, facebookID, context);
			}
		};
		// The three null arguments are ignored by doInBackground.
		authenticateTask.execute((Void) null, (Void) null, (Void) null);
	}

	public static void registerUser(final String email, final String fullName,
			final String facebookID, final Context context) {

		AsyncTask<Void, Void, Boolean> registerTask = new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}
			@Override
			public Boolean doInBackground(Void... params) {
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(
						"http://models.example/api/index.php");
				Boolean isSuccess = false;
				try {
					JSONObject jRequestObject = new JSONObject();
					jRequestObject.put("email", email);
					jRequestObject.put("name", fullName);
					jRequestObject.put("facebook_id", facebookID);
					jRequestObject.put("type", "1");
					jRequestObject.put("action", "registration");
					String jsonObject = jRequestObject.toString();
					HttpEntity entity = MultipartEntityBuilder.create()
							.addTextBody("request", jsonObject).build();
					ByteArrayOutputStream out = new ByteArrayOutputStream(
							(int) entity.getContentLength());
					entity.writeTo(out);
					String entityContentAsString = new String(
							out.toByteArray());
					System.out.println(entityContentAsString);
					httppost.setEntity(entity);
					// execute HTTP post request
					HttpResponse response = httpclient.execute(httppost);
					int responseCode = response.getStatusLine().getStatusCode();
					// try to fetch the php json response ..
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(response.getEntity()
									.getContent(), "UTF-8"));
					// read first line
					String json = reader.readLine();
					JSONObject jsonResult = new JSONObject(json);
					String phpResult = jsonResult.optString("result");
					Log.d("registerUser", " registerUser :" + json);
					Log.d("registerUser", " result :"
							+ jsonResult.optString("result"));
					// Both checks must pass: a reply whose result is "true" but whose status is
					// 500 still counts as a failure.
					if (phpResult.equals("true") && responseCode == 200)
						isSuccess = true;
					else
						isSuccess = false;
				} catch (Exception e) {
					e.printStackTrace();
				}
				return isSuccess;
			}

			// This method is empty, so the registration outcome is visible only in the log.
			@Override
			protected void onPostExecute(Boolean isSuccess) {
			}
		};
		registerTask.execute((Void) null, (Void) null, (Void) null);
	}

	public static void shareModel(final String userID, final String userName,
			final String projectName, final File file, final Context context) {

		AsyncTask<Void, Void, String> shareModelTask = new AsyncTask<Void, Void, String>() {

			// Created in onPreExecute on the main thread and dismissed in onPostExecute, so it
			// stays up for the whole upload.
			ProgressDialog progress;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				progress = ProgressDialog.show(context, "Share model",
						"uploading , please wait...", true);
			}

			@Override
			public String doInBackground(Void... params) {
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(
						"http://models.example/api/index.php");
				String result = null;
				try {

					// Spaces in the name become underscores, so "My House" is sent as "My_House".
					String projectNameFixed = projectName.replaceAll(" ", "_");
					JSONObject jRequestObject = new JSONObject();
					jRequestObject.put("action", "sendModel");
					jRequestObject.put("user_id", userID);
					jRequestObject.put("name", userName);
					jRequestObject.put("file_name", projectNameFixed);
					String jsonRequestObject = jRequestObject.toString();
					// Builds a browser-compatible multipart body: the JSON text part, plus the
					// file as a binary part named "file" carrying its own file name.
					HttpEntity entity = MultipartEntityBuilder
							.create()
							.setMode(HttpMultipartMode.BROWSER_COMPATIBLE)
							.addTextBody("request", jsonRequestObject)
							.addBinaryBody("file", file,
									ContentType.DEFAULT_BINARY, file.getName())
							.build();

					httppost.setEntity(entity);
					// execute HTTP post request
					HttpResponse response = httpclient.execute(httppost);
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(response.getEntity()
									.getContent(), "UTF-8"));
					// read first line
					String jsonResult = reader.readLine();
					// The file is deleted only once a reply line has been read. If the request
					// throws first, the file is left in place.
					file.delete();

					// the model url is the second quoted value of the response
					String[] parsStr = jsonResult.split("\"");
					// Splitting on double quotes puts the second quoted value at index 3. For
					// example, {"status":"models/a.obj"} splits into {, status, :, models/a.obj, }
					// and yields models/a.obj. A shorter or missing reply throws, which leaves
					// result null.
					result = parsStr[3].trim();
				} catch (Exception e) {
				}
				return result;
			}

			@Override
			protected void onPostExecute(String modelurl) {
				progress.dismiss();

				// A null result, from any failure above, ends in the response_failed toast instead
				// of a share.
				if (modelurl != null) {

					// initializa screen shot image url , this image will appear
					// on
					// facebook when sharing , this is a default image
					String screenshooturl = "http://models.example/viewer/share_image.png";

					// initialize model url on server , if of course if this file exits
					String url = "http://models.example/viewer/index.htm?dir=/api/"
							+ modelurl;

					Log.d("modelurl", "modelurl : " + url);
					Log.d("modelurl", "screenshooturl  : " + screenshooturl);
					// The share links to the viewer page with the returned path appended, and uses
					// a fixed default preview image.
					ShareLinkContent content = new ShareLinkContent.Builder().setContentTitle("BuildApp")
					        .setContentDescription("Checkout my new build app house !")
					        .setContentUrl(Uri.parse(url))
					        .setImageUrl(Uri.parse(screenshooturl))
					        .build();
					// This cast requires the context passed to shareModel to be an Activity.
					ShareDialog.show((Activity) context, content);
				} else
					Toast.makeText(context,
							context.getString(R.string.response_failed),
							Toast.LENGTH_SHORT).show();
			}
		};
		shareModelTask.execute((Void) null, (Void) null, (Void) null);
	}
}
