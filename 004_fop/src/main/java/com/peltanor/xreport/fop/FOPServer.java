/*
 * Turns an XML document and an XSL-FO stylesheet sent over HTTP into a PDF through FOProcessor,
 * then optionally signs it and either mails it or writes it to the response. init copies SMTP and
 * key-store settings from the servlet configuration into fields that doPost and sendMail read on
 * every request. doPost reads flags from request parameters, gathers form fields and uploaded
 * files through parseFormContent, and picks where the XML and the stylesheet come from. It then
 * renders into an in-memory buffer and passes that buffer through signing, then to mail or to the
 * response. Any exception is logged and rethrown as a ServletException.
 */
package com.peltanor.xreport.fop;

import com.peltanor.rmail.MailMsg;
import com.peltanor.rmail.MailMsgPart;
import com.peltanor.xreport.pdf.signature.Signer;
import org.apache.xerces.impl.dv.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.DefaultFileItemFactory;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.FileUploadException;

/**
 * This servlet converts XML+XSLFO to PDF. It unifyes different functionalities
 * in one servlet to simplify deployment.
 * 
 * Supported features:
 * - XML + XLFO to PDF conversion.
 * - E-mail PDF
 * - Digital signature 
 * 
 * Parameters:
 * 
 * doGet not supported
 * 
 * Required parameters:
 * 
 * doPost as a minimum requires that two files are sent as part of 
 * a multipart form as parameters XMLFILE and FOFILE.
 * 
 * Optional parameters:
 * 
 * FILENAME=SUGGESTED FILE NAME
 * DEBUG=ON
 * SIGN=0 or SIGN=1
 * MAIL=0 or MAIL=1
 * BASE64=YES or BASE64=NO
 * ENCODING=UTF-8
 * REMOVENS=YES or REMOVENS=NO
 * 
 * MAIL=1 tells the servlet to email the PDF instead of sending it in the Response
 * This servlet uses org.apache.commons.fileupload to get parameters
 * from the request.
 * 
 * Servlet configuration parameters
 * 
 * P12File
 * P12Psw
 * SMTPServer
 * SMTPUser
 * SMTPPassword
 * SMTPAuth  // [NONE, LOGIN, PLAIN]
 * SMTPPort 
 * 
 */
public class FOPServer extends HttpServlet
{
	byte[] data = null;
	
	/**
	 * Names of the servlet init parameters that init looks up; each one overrides the matching
	 * default field below.
	 */
	private static final String CONFIG_SMTP_SERVER = "SMTPServer";
	private static final String CONFIG_SMTP_USER = "SMTPUser";
	private static final String CONFIG_SMTP_PASSWORD = "SMTPPassword";
	private static final String CONFIG_SMTP_AUTH = "SMTPAuth";
	private static final String CONFIG_SMTP_PORT = "SMTPPort";
	private static final String CONFIG_P12FILE = "P12File";
	private static final String CONFIG_P12PSW = "P12Psw";
	
	/**
	 * Defaults that stay in effect when the servlet configuration omits a parameter; the fields
	 * are written only in init and then shared by all requests.
	 */
	private String smtpServer = "localhost";
	private String smtpUser = "";
	private String smtpPsw = "";
	// 2 = no SMTP authentication
	private int smtpAuth = 2;
	private int smtpPort = 25;
	private String p12File = "";
	private String p12Psw = "";
	
	/**
	 * super.init must run first because it stores the config that getServletContext in doPost
	 * relies on. For SMTPAuth, LOGIN maps to 1, NONE to 2 and PLAIN to 0; any other value keeps
	 * the default of 2.
	 */
	public void init(ServletConfig config) throws javax.servlet.ServletException
	{
		super.init(config);
		
		String param;
		
		param = config.getInitParameter(CONFIG_P12FILE);
		if (param != null) p12File = param;
		
		param = config.getInitParameter(CONFIG_P12PSW);
		if (param != null) p12Psw = param;
		
		param = config.getInitParameter(CONFIG_SMTP_SERVER);
		if (param != null) smtpServer = param;
		
		param = config.getInitParameter(CONFIG_SMTP_USER);
		if (param != null) smtpUser = param;
		
		param = config.getInitParameter(CONFIG_SMTP_PASSWORD);
		if (param != null) smtpPsw = param;
		
		param = config.getInitParameter(CONFIG_SMTP_AUTH);
		if (param != null) 
		{
			if ( param.equals("LOGIN") ) smtpAuth = 1;
			if ( param.equals("NONE") ) smtpAuth = 2;			
			if ( param.equals("PLAIN") ) smtpAuth = 0;			
		}

		param = config.getInitParameter(CONFIG_SMTP_PORT);
		if (param != null)
		{
			// A non-numeric port such as "abc" falls back to 25 instead of failing initialisation.
			try {
				smtpPort = Integer.parseInt(param);
			}
			catch (Exception ex)
			{
				smtpPort = 25;
			}
		}
				
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException
	{
		// Every GET request fails, so clients must POST.
		throw new ServletException("GET not allowed");
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException
	{
		// The context is used for debug logging and for logging the exception at the end.
		ServletContext context = super.getServletContext();
		try
		{
			String requestType = request.getContentType();

			String templateFile = "template.fo";
			String encoding = "UTF-8";
			boolean base64format = false;
			boolean removeNS = false;
			boolean debug = false;
			
			

			String dataField = "";
			String doMail = "";
			String doSign = "";
			
			
			// These flags come from getParameter, separately from the multipart fields collected
			// by parseFormContent; the DEBUG, BASE64 and REMOVENS checks are case-insensitive.
			if ( request.getParameter("DEBUG") != null 
					&& request.getParameter("DEBUG").toUpperCase().compareTo("ON") == 0)
			{
				debug = true;
			}
			if ( request.getParameter("TEMPLATE") != null) 
			{
				templateFile = request.getParameter("TEMPLATE");
			}
			if ( request.getParameter("ENCODING") != null) 
			{
				encoding = request.getParameter("ENCODING");
			}
			if ( request.getParameter("BASE64") != null 
					&& request.getParameter("BASE64").toUpperCase().compareTo("YES") == 0)
			{
				base64format = true;
			}
			if ( request.getParameter("REMOVENS") != null 
					&& request.getParameter("REMOVENS").toUpperCase().compareTo("YES") == 0)
			{
				removeNS = true;
			}
			
			if ( request.getParameter("DATAFIELD") != null)
			{
				dataField = request.getParameter("DATAFIELD");
			}
						
			if ( request.getParameter("MAIL") != null)
			{
				doMail = request.getParameter("MAIL");
			}
			if ( request.getParameter("SIGN") != null)
			{
				doSign = request.getParameter("SIGN");
			}
			String pdffileName = "";
			
			if ( request.getParameter("FILENAME") != null)
			{
				pdffileName = request.getParameter("FILENAME");
			}
			
			// Maps field names to a String for plain form fields and to a byte[] for uploaded
			// files; the casts below depend on that split.
			Hashtable formParams = this.parseFormContent(request);
			
			if (debug)
			{
				context.log("Working directory: " + (new File("dummy1.txt")).getAbsolutePath());

				context.log("Template file: " + templateFile);
				context.log("Encoding: " + encoding);
				context.log("Base64: " + base64format);
				context.log("Form field: " + dataField);
				context.log("Request type: "+ requestType);
				Enumeration keys = formParams.keys();
				while (keys.hasMoreElements())
				{
					String k = (String)keys.nextElement();
					context.log(k + ""+ formParams.get(k));
				}
			}
			
			
			// Headers are set before any output is written; Expires 0 together with no-cache keeps
			// the PDF out of caches.
			response.setContentType("application/pdf");
			response.setHeader("Pragma", "no-cache");
			response.setHeader("Cache-Control", "no-cache");
			response.setDateHeader("Expires", 0);

			FOProcessor processor = new FOProcessor();

			ByteArrayOutputStream os = new ByteArrayOutputStream();
			InputStream foStream = null;

			byte[] inputBytes;
			
			// There are three input modes. DATAFIELD names a text field holding the XML, with the
			// stylesheet from TEMPLATE. Otherwise a multipart upload supplies both files, or else
			// the raw body is the XML.
			if (dataField.length() > 0)
			{
				// Read the XML data from a form field, the XSLT from a file
				String data = "";

				// If the named field is absent, the XML stays an empty string and is passed on as
				// zero bytes.
				if (formParams.containsKey(dataField))
				{
					data = (String)formParams.get(dataField);
				}
				// The text is turned into bytes with the request ENCODING, the same encoding later
				// handed to the processor.
				inputBytes = data.getBytes(encoding);

				if (debug)
					context.log("Content: " + data);
			}
			else
			{
				if (formParams.size() > 0)
				{
					// Read both data and XSLFO from files.
					if (debug) context.log("Loading XSLFO and XML files");
					
					// A multipart form that has text fields but lacks either file still ends up
					// here and fails.
					if (! formParams.containsKey("FOFILE"))
					{
						throw new ServletException("Missing FOFILE");
					}
					if (! formParams.containsKey("XMLFILE"))
					{
						throw new ServletException("Missing XMLFILE");
					}
					
					// If FOFILE arrives as a plain text field, its value is a String and this cast
					// throws, which is reported through the outer catch.
					byte[] foBytes = (byte[])formParams.get("FOFILE");
					inputBytes = (byte[])formParams.get("XMLFILE");

					// Check UTF-8 encodings.
					if ( encoding.equalsIgnoreCase("UTF-8"))
					{
						// Strips the UTF-8 byte order mark EF BB BF. For example, a 10-byte file
						// becomes the 7 bytes starting at index 3. The length check requires more
						// than three bytes, so a file holding only the mark is kept as is.
						if (	  foBytes.length > 3 
								&& foBytes[0] == (byte)0xef 
								&& foBytes[1] == (byte)0xbb 
								&& foBytes[2] == (byte)0xbf)
						{
							// UTF-8, remove the first 3 bytes
							byte[] tmp = new byte[foBytes.length-3];
							System.arraycopy(foBytes, 3, tmp, 0, tmp.length);
							foBytes = tmp;		
						}
						
						if (	  inputBytes.length > 3 
								&& inputBytes[0] == (byte)0xef 
								&& inputBytes[1] == (byte)0xbb 
								&& inputBytes[2] == (byte)0xbf)
						{
							// UTF-8, remove the first 3 bytes
							byte[] tmp = new byte[inputBytes.length-3];
							System.arraycopy(inputBytes, 3, tmp, 0, tmp.length);
							inputBytes = tmp;	
						}

					}

					// Setting foStream here makes the template lookup below skip the TEMPLATE
					// file.
					foStream = new ByteArrayInputStream(foBytes);
					
					
					if (debug)
					{
						context.log("Content len: " + inputBytes.length	+ " of " + request.getContentLength());
						context.log("Content: " + new String(inputBytes, encoding));
						
						if (inputBytes.length > 2)
							context.log("Content byte 0: " + inputBytes[0] + " "+ inputBytes[1] + " " + inputBytes[2]);
						
						context.log("XSL FO len: " + foBytes.length	+ " of " + request.getContentLength());
						context.log("XSL FO: " + new String(foBytes, encoding));
					}
					
				}
				else
				{
					// Only XML parameter and an XSLFO file.
					InputStream is = request.getInputStream();
					// With an unknown length (-1), readAllBytes consumes the whole body and the
					// loop then reads nothing. Otherwise the array is sized to the declared length
					// and the loop fills it; for 1000 bytes delivered as 600 and then 400, offset
					// goes 0, 600, 1000.
					inputBytes = request.getContentLength() < 0 ? is.readAllBytes() : new byte[request.getContentLength()];
					// A single read may return fewer bytes than the body holds
					int offset = 0;
					while (offset < inputBytes.length)
					{
						int count = is.read(inputBytes, offset, inputBytes.length - offset);
						// If the stream ends early, the rest of the array stays zero-filled.
						if (count < 0) break;
						offset += count;
					}
					is.close();

					if (debug)
					{
						context.log("Content len: " + inputBytes.length	+ " of " + request.getContentLength());
						context.log("Content: " + new String(inputBytes, encoding));
					}
				}
				
			}

			try
			{
				// The template is looked up on the class path first, and any lookup exception is
				// ignored. Only when that yields nothing is it opened from disk through
				// resolveTemplateFile.
				if (foStream == null)
					foStream = this.getClass().getClassLoader().getResourceAsStream(templateFile);
			}
			catch (Exception ignore)
			{
			}

			if (foStream == null)
			{
				foStream = new FileInputStream(resolveTemplateFile(templateFile));
			}

			// The relative name is resolved against the process working directory.
			if (new File("fopUserConfig.xml").exists()){
				processor.setConfigFile("fopUserConfig.xml");
			}

			// The rendered PDF is collected in os; everything after this works on that buffer.
			processor.process(new ByteArrayInputStream(inputBytes), encoding, foStream, os, removeNS);
			
			// Signing replaces os with the signed bytes. Without P12File and P12Psw configured,
			// the request fails before any body is written.
			if (doSign.equals("1"))
			{
				Signer signer = new Signer();
				
				ByteArrayOutputStream signedOs = new ByteArrayOutputStream();
				
				ByteArrayInputStream toSignIs = new ByteArrayInputStream(os.toByteArray());
				os = null;
				
				if ( p12File.length() > 0 && p12Psw.length() > 0)
				{	
				
					signer.loadKey(p12File, p12Psw);
					
					signer.sign(toSignIs, signedOs);
					
					toSignIs = null;
					
					os = signedOs;
				}
				else
				{
					throw new ServletException("Failed PDF signature, P12 file or password missing in servlet configuration");
				}
			}
			
			
			// Mail mode takes precedence over BASE64 and FILENAME; the response becomes a short
			// HTML status page instead of the PDF.
			if (doMail.equals("1"))
			{
				String from = "admin@localhost";
				String to = "";
				String subject = "PDF report";
				String body = "Report attached";
				String filename = "report.pdf";

				
				String successText="<html><body><font color=\"black\"> <b>Mail sent successfully</b></font></body></html>";
				String errorText = "<html><body><font color=\"red\"> <b>Mail failed with error code: ERRORCODE</b></font></body></html>";
				
				String tmp;
				// Each J4LMAIL field overrides its default only when it is non-empty; with no
				// J4LMAILTO, the recipient stays an empty string.
				if ( (tmp = (String)formParams.get("J4LMAILFROM")) != null && tmp.length() > 0)
				{
					from = tmp;
				}

				if ( (tmp = (String)formParams.get("J4LMAILTO")) != null && tmp.length() > 0)
				{
					to = tmp;
				}

				if ( (tmp = (String)formParams.get("J4LMAILSUBJECT")) != null && tmp.length() > 0)
				{
					subject = tmp;
				}

				if ( (tmp = (String)formParams.get("J4LMAILBODY")) != null && tmp.length() > 0)
				{
					body = tmp;
				}

				if ( (tmp = (String)formParams.get("J4LMAILFILENAME")) != null && tmp.length() > 0)
				{
					filename = tmp;
				}

				if ( (tmp = (String)formParams.get("J4LMAILOK")) != null && tmp.length() > 0)
				{
					// Custom status texts go through XMLDocumentWriter.escape, while the built-in
					// defaults are written unchanged.
					successText = XMLDocumentWriter.escape(tmp);
				}

				if ( (tmp = (String)formParams.get("J4LMAILERROR")) != null && tmp.length() > 0)
				{
					errorText = XMLDocumentWriter.escape(tmp);
				}
				
				
				// The code treats 0 as success and any other value as an error code.
				int result = sendMail(os.toByteArray(), from, to, subject, body, filename, debug);
				
				response.setContentType("text/html");

				if (result != 0)
				{
					response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				}
				OutputStream outputStream = response.getOutputStream();
				
				if (result == 0)
				{
					outputStream.write(successText.getBytes());
				}
				else
				{
					// The ERRORCODE placeholder is replaced with the number, so a result of 3
					// gives "error code: 3". A custom J4LMAILERROR text shows the code only if it
					// contains that placeholder.
					errorText = errorText.replaceAll("ERRORCODE", "" + result);
					outputStream.write(errorText.getBytes());
					
				}
					
				outputStream.close();
				
				
				
				
			}
			else
			{
				if (base64format)
				{
					// The Base64 text is sent as UTF-8 bytes while the content type set earlier
					// stays application/pdf.
					String base64Str = Base64.encode(os.toByteArray());
	
					OutputStream outputStream = response.getOutputStream();
					outputStream.write(base64Str.getBytes("UTF-8"));
					outputStream.close();
				}
				else
				{
					byte[] pdfBytes = os.toByteArray();
					if (debug)
						context.log("Output bytes: " + pdfBytes.length);
	
					if ( pdffileName.length() > 0)
					{
						// The file name is inserted unquoted, exactly as the request supplied it.
						response.setHeader("Content-disposition", "attachment; filename="+pdffileName);					
					}
					
					OutputStream outputStream = response.getOutputStream();
					outputStream.write(pdfBytes);
					outputStream.close();
	
				}
			}
		}
		catch (Exception e)
		{
			// The log keeps the stack trace, but the rethrown ServletException carries only the
			// message text.
			context.log(e.getMessage(), e);
			throw new ServletException(e.getMessage());
		}
	}

	/**
	 * Extracts all form attributes in the HttpRequest and stores them in a
	 * Hashtable.
	 * 
	 * @param httpRequest
	 *            the request from which to retrieve form attributes.
	 * @return Hashtable attributes from form.
	 */
	public Hashtable parseFormContent(HttpServletRequest httpRequest)
			throws IOException, FileUploadException
	{
		// Returns an empty table for any request that is not multipart form data; the content type
		// is matched case-insensitively against "FORM-DATA".
		Hashtable formParameters = new Hashtable();

		// Get Hashtable containing all attributes from http request

		String sType = httpRequest.getContentType();

		System.out.println("Content type " + sType);

		if (sType != null && sType.toUpperCase().indexOf("FORM-DATA") >= 0)
		{
			FileUpload fileUpload = new FileUpload(new DefaultFileItemFactory());
			List list = fileUpload.parseRequest(httpRequest);
			Iterator ite = list.iterator();
			// Form fields are in the same encoding as the XML
			String encoding = "UTF-8";
			// Text fields are decoded with the request ENCODING parameter, defaulting to UTF-8, so
			// they match the encoding used for the XML.
			if (httpRequest.getParameter("ENCODING") != null) encoding = httpRequest.getParameter("ENCODING");

			while (ite.hasNext())
			{
				FileItem item = (FileItem) ite.next();

				if (item.isFormField())
				{
					String name = item.getFieldName();
					String value = item.getString(encoding);
					// A repeated field name overwrites the earlier value, so only the last one is
					// kept.
					formParameters.put(name, value);
				}
				else
				{
					super.log("Item name " + item.getFieldName());

					// File inputs submitted without a chosen file have an empty name and are left
					// out of the table.
					if (item.getName() != null && item.getName().length() > 0)
					{
						byte[] inputBytes = item.get();
						formParameters.put(item.getFieldName(), inputBytes);
					}
				}
			}

		}

		return formParameters;
	}
	
	/**
	 * Canonicalises the name against the working directory and rejects anything outside it. With
	 * base /srv/app, "../x.fo" becomes /srv/x.fo, which fails the prefix check. Appending the
	 * separator first keeps /srv/app2 from passing as inside /srv/app, and it also makes an empty
	 * name, which resolves to the base itself, fail.
	 */
	private static File resolveTemplateFile(String name) throws IOException
	{
		File base = new File("").getCanonicalFile();
		File file = new File(base, name).getCanonicalFile();
		String basePath = base.getPath();
		if (!basePath.endsWith(File.separator)) basePath += File.separator;
		if (!file.getPath().startsWith(basePath))
		{
			throw new IOException("Template file outside working directory: " + name);
		}
		return file;
	}

	/**
	 * Copies the SMTP settings from init into a MailMsg, then adds the body text as the first part
	 * and the PDF as a binary attachment. It returns the value of m.mail(), which doPost reports
	 * as the error code.
	 */
	private int sendMail(byte[] data, String from, String to, String subject, String body, String filename, boolean debug)
	{
		MailMsgPart p = new MailMsgPart();

		MailMsg m = new MailMsg();
		
		m.debug = debug;

		m.authMethod = smtpAuth;
		m.authUser = smtpUser;
		m.authPwd = smtpPsw;
		m.smtpPort = smtpPort;
		m.smtpServer = smtpServer;

		try
		{
			// The local host name is passed to the mail message, falling back to "localhost" when
			// it cannot be resolved.
			m.smtpMyAddress = InetAddress.getLocalHost().getHostName();
		}
		catch (UnknownHostException e)
		{
			m.smtpMyAddress = "localhost";
		}

		m.from = from;
		m.addRecipient(to);
		m.subject = subject;
		// Main message text
		p.setData(body,
				2);
		m.addPart(p);
		// PDF file
		p = new MailMsgPart();
		// The attachment is labelled with content type Application/pdf and named by the
		// J4LMAILFILENAME field or "report.pdf".
		p.ContentType = "Application";
		p.ContentSubType = "pdf";
		p.Encoding = 1;
		p.FileName=filename;
		p.setBinaryData(data);
		
		m.addPart(p);

		return m.mail();
	}
}
