/*
 * Base for requests that upload one file as a multipart POST. Subclasses give the endpoint and
 * response type; buildMethod posts the file under mParamName with mContentType.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.models.Language;
import com.garsavex.network.NetworkManager;

import java.io.File;
import java.net.MalformedURLException;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;

public abstract class FileUploadRequest<T extends APIResponse> extends
		APIRequest<T> {

	private static final long serialVersionUID = -1921150590764810945L;

	public static final String MIME_APPLICATION_BINARY = "application/octet-stream";
	public static final String MIME_IMAGE_JPEG = "image/jpeg";

	private File mFile;
	/**
	 * Defaults to a generic binary type until setContentType changes it.
	 */
	private String mContentType = MIME_APPLICATION_BINARY;
	/**
	 * Form field name used for the file part unless setParamName changes it.
	 */
	private String mParamName = "FileData";

	public FileUploadRequest(Context context, Language language, File file) {
		super(context, language);
		mFile = file;
	}

	public FileUploadRequest(Context context, Language language,
			String objectId, File file) {
		super(context, language, objectId);
		mFile = file;
	}

	public FileUploadRequest(Context context, File file) {
		super(context);
		mFile = file;
	}

	public FileUploadRequest(Context context, String objectId, File file) {
		super(context, objectId);
		mFile = file;
	}

	@Override
	protected HttpUriRequest buildMethod(NetworkManager networkManager)
			throws MalformedURLException {

		// The target URL comes from build(networkManager), which is shared with the other request
		// types.
		final HttpPost method = new HttpPost(build(networkManager));
		// Holds a single part: the file, under the current param name and content type. Both
		// values are read here, so setParamName and setContentType must be called before the
		// method is built.
		final MultipartEntity multipart = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE);
		multipart
				.addPart(mParamName, new FileBody(mFile, mContentType));
		method.setEntity(multipart);
		// Headers are applied after the multipart entity is set on the POST.
		setHeaders(method);
		return method;
	}

	/**
	 * Set the content type (such as {@link #MIME_APPLICATION_BINARY} or
	 * {@link #MIME_IMAGE_JPEG})
	 */
	public void setContentType(String contentType) {
		mContentType = contentType;
	}

	/**
	 * Returns the file parameter name
	 */
	public String getParamName() {
		return mParamName;
	}

	/**
	 * Set the name of the "file" parameter
	 */
	public void setParamName(String mParamName) {
		this.mParamName = mParamName;
	}

}
