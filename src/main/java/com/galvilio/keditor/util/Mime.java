/*
 * Turns a MIME message given as text into an HTML string and saves its named parts as files.
 * Decode normalizes the line endings, the save path and the URL, then checkMimeData splits the
 * text on the boundary and bodyAnalysis turns each part into a MimePart in decodePart.
 * htmlBodyDecode then transfer-decodes the first text/html part and rewrites its cid: references
 * into links under the upload URL. saveDecodeFile writes the other parts under the upload path.
 * The steps share state through instance fields, so they must run in that order, and
 * DecodeFileName and DecodedCharSet read the list that a finished Decode leaves behind.
 */
package com.galvilio.keditor.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.MessagingException;
import javax.mail.internet.MimeUtility;

/**
 * One instance holds the state of one decode; a second Decode call replaces the paths, the part
 * list and the result.
 */
public class Mime extends CommonUtils {
	/**
	 * Boundary text without the leading dashes; the message is split on -- plus this value.
	 */
	private String boundary;
	/**
	 * MimePart entries in part order; the HTML body carries the name ##body## and every other
	 * entry is an attachment.
	 */
	private Vector decodePart;
	/**
	 * After Decode, the folder and the URL prefix each end in a slash or backslash, so a file name
	 * is appended directly.
	 */
	private String uploadpath;
	private String uploadurl;
	private String body_header;
	private String body_body;
	private String htmldata;
	private String replaceCidName;
	/**
	 * Header values of the part being parsed; bodyAnalysis resets them to empty before each part.
	 */
	private String tempctype = "";
	private String tempencode = "";
	private String tempcid = "";
	private String tempname = "";
	private String tempcharset = "";
	private String body_split[];
	private String body_part[];
	/**
	 * Set to 1 once a text/html part is stored, so later HTML parts are not taken as the body; it
	 * is reset to 0 for each message.
	 */
	private int html_found;

	/**
	 * Passed to logExec with every error message; the no-argument constructor supplies a new
	 * default SettingVo.
	 */
	private SettingVo settingVo = null;

	public Mime() {
		SettingVo settingVo = new SettingVo();
		this.settingVo = settingVo;
	}

	public Mime(SettingVo pSettingVo) {
		this.settingVo = pSettingVo;
	}

	/**
	 * Returns the HTML of the body part after cid: rewriting, or an empty string, logged, when the
	 * data, the save path or the URL is empty or no boundary is found.
	 */
	public String Decode(String mimeData, String fileSavePath, String fileUrl)
			throws IOException, FileNotFoundException,
			UnsupportedEncodingException {
		Pattern pattern = null;
		Matcher matcher = null;

		String mimeDataCopy = mimeData;

		if (mimeDataCopy.equals("")) {
			logExec(settingVo, "ERROR", "mimeData is empty or null");
			return "";
		}

		// Every line ending becomes CRLF so that the later patterns, which look for \r\n, also
		// work on LF or LF-CR input: a\n\rb becomes a\nb, then a\r\nb.
		mimeDataCopy = mimeDataCopy.replaceAll("\r\n", "\n")
				.replaceAll("\n\r", "\n").replaceAll("\n", "\r\n");

		// Matches a trailing slash or backslash; a value without one gets / appended, so /tmp/up
		// becomes /tmp/up/.
		pattern = Pattern.compile("[\\\\/]$");

		if (fileSavePath.equals("")) {
			logExec(settingVo, "ERROR", "fileSavePath is empty or null");
			return "";
		}

		matcher = pattern.matcher(fileSavePath);

		if (matcher.find() == false)
			fileSavePath = fileSavePath + "/";
		this.uploadpath = fileSavePath;

		if (fileUrl.equals("")) {
			logExec(settingVo, "ERROR", "fileUrl is empty or null");
			return "";
		}

		matcher = pattern.matcher(fileUrl);

		if (matcher.find() == false)
			fileUrl = fileUrl + "/";
		this.uploadurl = fileUrl;

		// A fresh list on each call, so parts from an earlier message are not reused.
		this.decodePart = new Vector();

		checkMimeData(mimeDataCopy);

		htmlBodyDecode();

		saveDecodeFile();

		return this.htmldata;
	}

	/**
	 * Takes the boundary from a boundary= header with its quotes removed, or else from a leading
	 * line that begins with --. With neither, the HTML result is set to empty and nothing is
	 * parsed.
	 */
	protected void checkMimeData(String mimeData) throws IOException,
			FileNotFoundException, UnsupportedEncodingException {
		Pattern pattern = null;
		Matcher matcher = null;

		String mimeDataCopy = mimeData;
		String tempBoundary = "";

		pattern = Pattern.compile("boundary=(.+)\r\n");

		matcher = pattern.matcher(mimeDataCopy);

		if (matcher.find() == true) {
			tempBoundary = matcher.group(1).replaceAll("\"", "");
		} else {
			// Without MULTILINE, ^ matches only at the start of the text, so only a delimiter on
			// the very first line counts.
			pattern = Pattern.compile("^--(.+)\r\n");

			matcher = pattern.matcher(mimeDataCopy);
			if (matcher.find() == true) {
				tempBoundary = matcher.group(1);
			}
		}

		if (tempBoundary.equals("")) {
			this.htmldata = "";

			logExec(settingVo, "ERROR", "Mime decoding error.\n" + mimeData);

			return;
		}

		this.boundary = tempBoundary.replaceAll("\r\n", "");

		pattern = Pattern.compile("\r\n$");

		matcher = pattern.matcher(mimeDataCopy);

		// Gives the last part the same CRLF ending as the others.
		if (matcher.find() == false) {
			mimeDataCopy = mimeDataCopy + "\r\n";
		}

		// The pieces include the text before the first delimiter and the trailing -- after the
		// last one; bodyAnalysis drops any piece without a blank line.
		this.body_part = mimeDataCopy.split("--" + this.boundary);

		html_found = 0;
		for (int i = 0; i < body_part.length; i++) {
			String bodyPart = body_part[i];
			bodyAnalysis(bodyPart);
		}
	}

	/**
	 * Splits one part at its first blank line into header and body and reads the type, charset,
	 * transfer encoding, Content-ID and name from the header. It adds a MimePart when the part is
	 * the first HTML part or has a name.
	 */
	protected void bodyAnalysis(String part) throws IOException,
			FileNotFoundException, UnsupportedEncodingException {
		int i = 0;
		String tempStr = "";

		tempctype = "";
		tempencode = "";
		tempcid = "";
		tempname = "";
		tempcharset = "";
		body_header = "";
		body_body = "";

		MimePart mimePart = new MimePart();

		part = part.trim();

		i = part.indexOf("\r\n\r\n");
		if (i == -1)
			return;

		this.body_header = part.substring(0, i).trim();

		// i + 1 leaves the rest of the blank line in the body, and trim removes it.
		this.body_body = part.substring(i + 1).trim();

		// Labels are searched in a lower-case copy so they match in any case, while values are
		// read from the original header at the same index and keep their case.
		tempStr = this.body_header;
		tempStr = tempStr.toLowerCase();

		// Each value runs from after its label to the end of that line, with spaces, quotes and
		// semicolons dropped, so Content-Type: "text/html"; gives text/html.
		i = tempStr.indexOf("content-type:");
		if (i != -1) {
			i = i + 13;
			while ((i < this.body_header.length())
					&& (this.body_header.charAt(i) != '\n')
					&& (this.body_header.charAt(i) != '\r')) {
				if ((this.body_header.charAt(i) != ' ')
						&& (this.body_header.charAt(i) != '"')
						&& (this.body_header.charAt(i) != ';')) {
					tempctype = (tempctype + this.body_header.charAt(i));
				}
				i++;
			}
		}

		// charset= is searched for anywhere in the header, so it is found on the Content-Type line
		// or on a folded line after it.
		i = tempStr.indexOf("charset=");
		if (i != -1) {
			i = i + 8;
			while ((i < this.body_header.length())
					&& (this.body_header.charAt(i) != '\n')
					&& (this.body_header.charAt(i) != '\r')) {
				if ((this.body_header.charAt(i) != ' ')
						&& (this.body_header.charAt(i) != '"')
						&& (this.body_header.charAt(i) != ';')) {
					this.tempcharset = (this.tempcharset + this.body_header
							.charAt(i));
				}
				i++;
			}
		}

		i = tempStr.indexOf("content-transfer-encoding:");
		if (i != -1) {
			i = i + 26;
			while ((i < this.body_header.length())
					&& (this.body_header.charAt(i) != '\n')
					&& (this.body_header.charAt(i) != '\r')) {
				if ((this.body_header.charAt(i) != ' ')
						&& (this.body_header.charAt(i) != '"')
						&& (this.body_header.charAt(i) != ';')) {
					this.tempencode = (this.tempencode + this.body_header
							.charAt(i));
				}
				i++;
			}
		}

		// Angle brackets are dropped too, so Content-ID: <img1@host> gives img1@host, the form
		// that is compared with cid: references in the HTML.
		i = tempStr.indexOf("content-id:");
		if (i != -1) {
			i = i + 11;
			while ((i < this.body_header.length())
					&& (this.body_header.charAt(i) != '\n')
					&& (this.body_header.charAt(i) != '\r')) {
				if ((this.body_header.charAt(i) != ' ')
						&& (this.body_header.charAt(i) != '"')
						&& (this.body_header.charAt(i) != '<')
						&& (this.body_header.charAt(i) != '>')
						&& (this.body_header.charAt(i) != ';')) {
					this.tempcid = (this.tempcid + this.body_header.charAt(i));
				}
				i++;
			}
		}

		// Also matches filename="; the value is read up to the closing quote and may span lines,
		// which the split below handles one line at a time.
		i = tempStr.indexOf("name=\"");
		if (i != -1) {
			i += 6;
			String fileStr = "";

			while ((i < body_header.length()) && (body_header.charAt(i) != '"')) {
				if ((body_header.charAt(i) != ' ')
						&& (body_header.charAt(i) != '"')
						&& (body_header.charAt(i) != ';')) {
					fileStr += body_header.charAt(i);
				}
				i++;
			}

			// A line that is an encoded word splits on ? into five pieces: =?utf-8?B?text?= gives
			// =, utf-8, B, text and =. The text pieces are joined, and the charset and encoding of
			// the last such word are used; other lines are added as written.
			String[] enc = fileStr.split("\r\n");
			String encode = "";
			String charset = "";
			String bytes_StrVal = "";
			for (int j = 0; j < enc.length; j++) {
				String[] enc2 = enc[j].split("[?]");
				if (enc2.length == 5) {
					charset = enc2[1].toLowerCase();
					encode = enc2[2].toLowerCase();
					bytes_StrVal += enc2[3].trim();
				} else {
					bytes_StrVal += enc2[0];
				}
			}

			// Q and B become the encoding names that MimeUtility.decode accepts; unless both a
			// charset and an encoding were found, the name stays as written.
			if (!(encode.equals("")) && !(charset.equals(""))) {
				if (encode.equals("q"))
					encode = "quoted-printable";
				if (encode.equals("b"))
					encode = "base64";

				// a name that does not decode is kept as it was written
				byte[] arrName = stringDecode(bytes_StrVal, encode);
				tempname = (arrName == null) ? bytes_StrVal : new String(arrName, charset);
			} else {
				tempname = bytes_StrVal;
			}
		}

		// Only the first text/html part becomes the body, under the marker name ##body##, which
		// the other methods use to tell it apart from attachments.
		if ((this.tempctype.equals("text/html")) && (this.html_found == 0)) {
			mimePart.bodypart = this.body_body;
			mimePart.name = "##body##";
			mimePart.encode = this.tempencode;
			mimePart.contentID = this.tempcid;
			mimePart.charset = this.tempcharset;

			this.decodePart.addElement(mimePart);
			this.html_found = 1;
		}

		if (!(tempname.equals(""))) {
			mimePart.bodypart = this.body_body;
			mimePart.encode = this.tempencode;
			mimePart.contentID = this.tempcid;

			tempname = replace(tempname, " ", "_"); // 공백이 들어갈 경우, cid:가 잘 작동
			// 하지 않는다.

			mimePart.name = tempname;
			// This URL-encoded name is appended to the upload URL when a cid: link to this part is
			// rewritten.
			mimePart.replacecid = URLEncoder.encode(tempname, "utf-8");

			this.decodePart.addElement(mimePart);
		}
	}

	/**
	 * Decodes enc with the named transfer encoding, feeding the text in as UTF-8 bytes. The stream
	 * is decoded twice, once to count the bytes and once to fill an array of exactly that size,
	 * and null is returned when an exception occurs before the array exists.
	 */
	protected byte[] stringDecode(String enc, String encode) {
		byte[] barr = null;
		try {
			InputStream encParse = new ByteArrayInputStream(
					enc.getBytes("UTF-8"));
			InputStream decParse = MimeUtility.decode(encParse, encode);

			int length = 0;

			// first pass only counts the decoded bytes
			while (-1 != decParse.read()) {
				length++;
			}
			decParse.close();
			barr = new byte[length];
			encParse = new ByteArrayInputStream(enc
					.getBytes("UTF-8"));
			// A new stream is needed because the first one was read to its end.
			decParse = MimeUtility.decode(encParse, encode);
			decParse.read(barr);
			decParse.close();

			return barr;
		} catch (Exception e) {
		}

		return barr;
	}

	/**
	 * Sets htmldata from the ##body## part. Unencoded text is used as it is; encoded text is
	 * turned into bytes in the part's charset, transfer-decoded, and read back with the same
	 * charset.
	 */
	public void htmlBodyDecode() {
		String body = "";

		byte[] decByte = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		InputStream decParse;
		int length = 0;

		for (int i = 0; i < this.decodePart.size(); i++) {
			MimePart mimePart = (MimePart) this.decodePart.elementAt(i);

			if (mimePart.name.equals("##body##")) {
				body = mimePart.bodypart;

				if (mimePart.encode.equals("")) {
					this.htmldata = body;
				} else {
					// a part without a charset parameter is read as UTF-8
					String strCharset = mimePart.charset.equals("") ? "UTF-8" : mimePart.charset;
					try {
						ByteArrayInputStream bais = new ByteArrayInputStream(
								mimePart.bodypart.getBytes(strCharset));
						// If the encoding name is rejected, the undecoded bytes are read instead.
						decParse = bais;
						try {
							decParse = MimeUtility
									.decode(bais, mimePart.encode);
						} catch (MessagingException localMessagingException) {
							logExec(settingVo, "ERROR",
									"htmlBodyDecode - localMessagingException : "
											+ localMessagingException
													.getMessage());
						}

						decByte = new byte[decParse.available() + 1];
						length = decParse.read(decByte);
						baos.write(decByte, 0, length);

						this.htmldata = baos.toString(strCharset);
					} catch (IOException localIOException) {
						logExec(settingVo, "ERROR",
								"htmlBodyDecode - localIOException : "
										+ localIOException.getMessage());
					}
				}

				this.htmldata = this.htmldata.intern();
				// cid: references are replaced only after decoding, since base64 or
				// quoted-printable text would not hold them literally.
				this.htmldata = htmlReplace(this.htmldata).toString();
			}
		}
	}

	/**
	 * Writes each part other than ##body## to uploadpath under its name, replacing any file of
	 * that name; a part that fails is logged and the rest are still written.
	 */
	protected void saveDecodeFile() {
		// mkdir creates only the last folder level of the path.
		if (!(new File(this.uploadpath)).exists()) {
			new File(this.uploadpath).mkdir();
		}

		for (int i = 0; i < this.decodePart.size(); i++) {
			MimePart mimePart = (MimePart) this.decodePart.elementAt(i);

			if (!(mimePart.name.equals("##body##"))) {
				File file = null;
				FileOutputStream fileOut = null;

				InputStream decParse = null;

				byte[] decByte = null;
				try {
					ByteArrayInputStream encParse = new ByteArrayInputStream(
							mimePart.bodypart.getBytes("iso-8859-1"));
					decParse = encParse;
					try {
						// An unknown encoding is logged, and the raw bytes are then written
						// unchanged.
						decParse = MimeUtility.decode(encParse, mimePart.encode);
					} catch (MessagingException localMessagingException) {
						logExec(settingVo, "ERROR",
								"saveDecodeFile - localMessagingException : "
										+ localMessagingException.getMessage());
					}

					decByte = new byte[decParse.available() + 1];
					int iLength = decParse.read(decByte);

					String tempName = mimePart.name;

					// the attachment name comes from the mime data; keep it inside the upload folder
					if (tempName.indexOf('/') > -1 || tempName.indexOf('\\') > -1) {
						logExec(settingVo, "ERROR",
								"saveDecodeFile - invalid file name : " + tempName);
						continue;
					}

					file = new File(this.uploadpath + mimePart.name);
					fileOut = new FileOutputStream(file);

					// only the decoded bytes: available() is an estimate above them
					fileOut.write(decByte, 0, Math.max(iLength, 0));
					fileOut.close();
				} catch (IOException localIOException) {
					logExec(settingVo, "ERROR",
							"saveDecodeFile - localIOException : "
									+ localIOException.getMessage());
				}
			}
		}
	}

	/**
	 * Compares a token such as cid:img1@host with cid: plus each part's Content-ID. On the first
	 * match it stores that part's encoded name in replaceCidName, which htmlReplace reads right
	 * after.
	 */
	protected boolean isMatchedCid(String cid) {
		for (int i = 0; i < this.decodePart.size(); i++) {
			MimePart mimePart = (MimePart) this.decodePart.elementAt(i);
			if (cid.equals("cid:" + mimePart.contentID)) {
				this.replaceCidName = mimePart.replacecid;
				return true;
			}
		}

		return false;
	}

	/**
	 * Copies html into a buffer, replacing each cid: reference that names a known part with
	 * uploadurl plus the part's encoded name; other references are copied back as they were.
	 */
	protected StringBuffer htmlReplace(String html) {
		String cidStr = "cid:";
		String tempStr = "";

		StringBuffer sb = new StringBuffer();

		int i = 0;
		int j = 0;
		int l = 0;

		while (true) {
			tempStr = "";
			i = html.indexOf(cidStr, l);

			if (i == -1)
				break;
			// The char before cid: picks where the reference ends: 39 is a single quote and 34 a
			// double quote, so a quoted value runs to the matching quote and an unquoted one to
			// the next space.
			j = html.charAt(i - 1);

			sb.append(html.substring(l, i));

			l = i;

			// collect up to the closing quote, or up to a space when unquoted
			while ((i < html.length())
					&& (((j == 39) || (j == 34)) ? (html.charAt(i) != j) : (html
							.charAt(i) != ' '))) {
				if ((html.charAt(i) != '\n') && (html.charAt(i) != '\r')) {
					tempStr = tempStr + html.charAt(i);
				}
				i++;
			}

			tempStr = tempStr.trim();

			// Example: src="cid:a1", where part a1 is named pic.png and uploadurl is /up/, becomes
			// src="/up/pic.png"; l moves past the token, so the closing quote is copied on the
			// next round.
			if (isMatchedCid(tempStr) == true) {
				sb.append(this.uploadurl + this.replaceCidName);
				l += tempStr.length();
			} else {
				sb.append(tempStr);
				l += tempStr.length();
			}

		}

		sb.append(html.substring(l));

		return sb;
	}

	/**
	 * Replaces every occurrence of pFrom literally, left to right, without regular expressions:
	 * replace("a b c", " ", "_") gives a_b_c. An empty pFrom returns the source, because indexOf
	 * would match at iStart forever and the loop would not end.
	 */
	protected String replace(String pSource, String pFrom, String pTo) {
		int iStart = 0;
		int iIdx = 0;
		if (pSource.length() == 0) {
			return "";
		}
		if (pFrom.length() == 0) {
			return pSource;
		}

		StringBuffer sbSource = new StringBuffer();

		while ((iIdx = pSource.indexOf(pFrom, iStart)) >= 0) {
			sbSource.append(pSource.substring(iStart, iIdx)); // 문자열이 replace된 새로운
			// StringBuffer로 만든다.
			sbSource.append(pTo);
			iStart = iIdx + pFrom.length();
		}
		sbSource.append(pSource.substring(iStart));
		return sbSource.toString();
	}

	/**
	 * Joins the attachment names with |, such as a.png|b.gif, in part order, or returns an empty
	 * string when there are none; reads the list that Decode built.
	 */
	public String DecodeFileName() {
		String fileNames = "";

		for (int i = 0; i < this.decodePart.size(); i++) {
			MimePart mimePart = (MimePart) this.decodePart.elementAt(i);

			if (!(mimePart.name.equals("##body##"))) {
				if (fileNames.equals("")) {
					fileNames = mimePart.name;
				} else {
					fileNames = fileNames + "|" + mimePart.name;
				}
			}
		}
		return fileNames;
	}

	/**
	 * Returns the charset of the ##body## entry, empty when that part had no charset parameter or
	 * no body was found.
	 */
	public String DecodedCharSet() {
		String charSet = "";
		for (int i = 0; i < decodePart.size(); i++) {
			MimePart mimePart = (MimePart) this.decodePart.elementAt(i);

			if (mimePart.name.equals("##body##"))
				charSet = mimePart.charset;
		}

		return charSet;
	}

	/**
	 * One parsed part as bodyAnalysis stores it; it is an inner class, so the outer methods read
	 * its private fields directly.
	 */
	class MimePart {
		private String bodypart;
		private String contentType;
		private String contentID;
		private String encode;
		private String name;
		private String charset;
		private String replacecid;

		MimePart() {
		}
	}
}
