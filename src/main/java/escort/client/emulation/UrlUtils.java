/*
 * Fetches HTTP(S) resources into memory or a file and submits URL-encoded form posts. All requests
 * go through one connection factory that applies fixed timeouts and the stored session cookies.
 * Before the first connection, the nested trust manager is installed as the default TLS context,
 * so HTTPS peers must pass both the platform's checks and a subject-name pattern match. Session
 * cookies are shared static state, so setSessionCookies must be called before any request that
 * needs them.
 */
package escort.client.emulation;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class UrlUtils {

	/**
	 * Holds cookie pairs separated by tabs; a null or empty value means no Cookie header is sent.
	 */
	private static String sessionCookies;

	public static String downloadText(String url) throws IOException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// A zero-byte body yields null rather than an empty string, so callers must check for
		// null.
		if (downloadToStream(url, os) > 0) return new String(os.toByteArray(), Config.TEXT_CHARSET);
		return null;
	}

	public static int downloadFile(String url, File file) throws IOException {
		int downloadedSize = 0;
		try {
			OutputStream os = new FileOutputStream(file);
			try {
				downloadedSize = downloadToStream(url, os);
			} finally {
				os.close();
			}
			return downloadedSize;
		} catch (IOException ex) {
			// Opening or writing failed; deleting keeps no partial file behind before the
			// exception is rethrown.
			file.delete();
			throw ex;
		}
	}

	public static void submitPost(String urlStr, String[] parms) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) getUrlConnection(urlStr);
		StringBuilder postBody = new StringBuilder();
		// parms alternates names and values, and an odd trailing entry is ignored; for example
		// {"a","1","b","x y"} becomes "a=1&b=x+y&", with a trailing ampersand.
		int len = parms.length / 2;
		for (int i = 0; i < len; i++) {
			postBody.append(URLEncoder.encode(parms[i * 2], Config.ENCODING)).append("=");
			postBody.append(URLEncoder.encode(parms[i * 2 + 1], Config.ENCODING)).append("&");
		}
		byte[] out = postBody.toString().getBytes(Config.TEXT_CHARSET);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		// The length is that of the encoded bytes, not characters, so the declared size matches
		// what is written.
		conn.setFixedLengthStreamingMode(out.length);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + Config.ENCODING);
		addCookies(conn);
		conn.connect();
		OutputStream os = null;
		try {
			os = conn.getOutputStream();
			os.write(out);
		} finally {
			if (os != null) os.close();
		}
		// An error status fails the submission, as it fails a download.
		int responseCode = conn.getResponseCode();
		if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST)
			throw new IOException("Server returned HTTP response code: " + responseCode + " for URL: " + urlStr);
	}

	private static int downloadToStream(String urlStr, OutputStream os) throws IOException {
		int downloadedSize = 0;
		URLConnection conn = getUrlConnection(urlStr);
		InputStream is = conn.getInputStream();
		try {
			byte[] buf = new byte[4096];
			int nbytes;
			// read returns -1 only at end of stream, and zero-length reads are skipped without
			// counting.
			while ((nbytes = is.read(buf)) > -1) {
				if (nbytes > 0) {
					os.write(buf, 0, nbytes);
					downloadedSize += nbytes;
				}
			}
		} finally {
			is.close();
		}
		return downloadedSize;
	}

	private static String toggleSsl(String urlStr) {
		if (urlStr.startsWith("https:")) return "http" + urlStr.substring(5);
		if (urlStr.startsWith("http:")) return "https" + urlStr.substring(4);
		throw new RuntimeException("Invalid service URL: " + urlStr);
	}

	private static URLConnection getUrlConnection(String urlStr) throws IOException {
		// Runs before any URL is opened so that HTTPS connections can use the installed context.
		DefaultTrustManager.ensureInstalled();
		URL url = new URL(urlStr);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		// Connecting and reading each fail with an exception after 4000 ms.
		conn.setConnectTimeout(4000);
		conn.setReadTimeout(4000);
		addCookies(conn);
		return conn;
	}

	private static void addCookies(HttpURLConnection urlConn) {
		if (sessionCookies == null || sessionCookies.isEmpty()) return;
		// Each run of tabs becomes "; ", so "a=1\tb=2" is sent as "a=1; b=2".
		urlConn.setRequestProperty("Cookie", sessionCookies.replaceAll("\t+", "; "));
	}

	public static void setSessionCookies(String sessionCookies) {
		UrlUtils.sessionCookies = sessionCookies;
	}

	// Accepts a certificate chain only if the platform trusts it and one of its subjects matches a known pattern.
	private static class DefaultTrustManager implements X509TrustManager {

		private static final List<Pattern> CERT_SUBJECT_PATTERNS = new ArrayList<>();
		/**
		 * Set only after setDefault succeeds, so a failed install is attempted again on the next
		 * connection.
		 */
		private static boolean installed;

		private final X509TrustManager platformTrustManager;

		DefaultTrustManager(X509TrustManager platformTrustManager) {
			this.platformTrustManager = platformTrustManager;
		}

		@Override
		public void checkClientTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException {
			// The platform check runs first and throws its own exception; the pattern check can
			// only narrow trust further.
			platformTrustManager.checkClientTrusted(x509Certificates, authType);
			if (!trustCertificates(x509Certificates)) {
				throw new CertificateException("I don't know this guy");
			}
		}

		@Override
		public void checkServerTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException {
			// Same two-stage check as for clients: platform validation, then at least one subject
			// must match a pattern.
			platformTrustManager.checkServerTrusted(x509Certificates, authType);
			if (!trustCertificates(x509Certificates)) {
				throw new CertificateException("I don't know this guy");
			}
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return null;
		}

		static void ensureInstalled() {
			if (!installed) {
				try {
					SSLContext ctx = SSLContext.getInstance("TLS");
					// An empty key manager array means no client certificate is offered.
					ctx.init(new KeyManager[0], new TrustManager[]{new DefaultTrustManager(loadPlatformTrustManager())}, new SecureRandom());
					SSLContext.setDefault(ctx);
					installed = true;
				} catch (NoSuchAlgorithmException | KeyManagementException | KeyStoreException ex) {
				}
			}
		}

		private static X509TrustManager loadPlatformTrustManager() throws NoSuchAlgorithmException, KeyStoreException {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory load the platform's default trust store.
			tmf.init((KeyStore) null);
			for (TrustManager tm : tmf.getTrustManagers()) {
				if (tm instanceof X509TrustManager) return (X509TrustManager) tm;
			}
			throw new KeyStoreException("No X509TrustManager available");
		}

		private static boolean trustCertificates(X509Certificate[] certificates) {
			// One matching certificate anywhere in the chain, leaf or issuer, is enough; an empty
			// chain is rejected.
			for (X509Certificate certificate : certificates) {
				if (trustCertificate(certificate)) return true;
			}
			return false;
		}

		private static boolean trustCertificate(X509Certificate certificate) {
			// The subject is taken in its RFC 2253 string form, and each pattern must match the
			// whole of it.
			String subjectName = certificate.getSubjectX500Principal().getName();
			for (Pattern certSubjectPattern : getPatterns()) {
				if (certSubjectPattern.matcher(subjectName).matches()) return true;
			}
			return false;
		}

		private static List<Pattern> getPatterns() {
			// The list is filled lazily on first use, and then reused for every later certificate.
			if (CERT_SUBJECT_PATTERNS.isEmpty()) {
				CERT_SUBJECT_PATTERNS.add(Pattern.compile("^.*?\\.certhost\\.example\\b.*?$"));
				CERT_SUBJECT_PATTERNS.add(Pattern.compile("^.*?\\.certhost-services\\.example\\b.*?$"));
			}
			return CERT_SUBJECT_PATTERNS;
		}

	}

}
