/*
 * Servlet that sends a file from disk to the client. init reads two context parameters, each named
 * after this class, to choose whether served files are deleted and which folder files may come
 * from; without them it keeps files and uses the system temp folder. service builds the path from
 * the dirName and fileName request parameters and serves the bytes only when the canonical path
 * lies under that folder and names a regular file; otherwise it answers with a short HTML "File
 * not found." page.
 */
package th.co.peltebex.vcare.crmdev.util;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

import javax.activation.MimetypesFileTypeMap;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class DownloadFile extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private Logger logger;
	private boolean isDeleteFile;
	private File downloadDir;

	public DownloadFile() {
		super();
		logger = Logger.getLogger(DownloadFile.class);
		isDeleteFile = false; // set default to NOT delete file after download
		downloadDir = new File(System.getProperty("java.io.tmpdir")); // set default download folder
	}

	public void init() throws ServletException {
		ServletContext context = getServletContext();
		// The parameter name is the class's full name plus the suffix, e.g.
		// th.co.peltebex.vcare.crmdev.util.DownloadFile.IS_DELETE_FILE.
		String paramName = DownloadFile.class.getName()+".IS_DELETE_FILE";
		String deleteFileFlag = context.getInitParameter(paramName);
		if(deleteFileFlag != null) {
			// Boolean.valueOf gives true only for "true" in any case; any other text turns
			// deletion off.
			isDeleteFile = Boolean.valueOf(deleteFileFlag);
		}
		String downloadDirName = context.getInitParameter(DownloadFile.class.getName()+".DOWNLOAD_DIR");
		if(downloadDirName != null) {
			downloadDir = new File(downloadDirName);
		}
	}

	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String directoryName = request.getParameter("dirName");
		String fileName = request.getParameter("fileName");
		String contentType = request.getParameter("contentType");
		logger.debug("directoryName: "+directoryName);
		logger.debug("fileName: "+fileName);
		logger.debug("contentType: "+contentType);
		File downloadFile = new File(directoryName+File.separator+fileName);
		// only a file inside the download folder is served
		boolean isInside = downloadFile.getCanonicalPath().startsWith(downloadDir.getCanonicalPath()+File.separator);
		// Adding the separator to the folder's canonical path stops a sibling such as /tmpx from
		// matching /tmp, and keeps the folder itself from counting as a file inside it.
		if(isInside && downloadFile.isFile()) { // file exist
			// With no contentType parameter, the type is guessed from the file name's extension.
			if(contentType == null) {
				MimetypesFileTypeMap mimeTypeMap = new MimetypesFileTypeMap();
				contentType = mimeTypeMap.getContentType(downloadFile);
				logger.debug("contentType: "+contentType);
			}
			FileManager fileManager = new FileManager();
			// The whole file is read into memory so that Content-Length can be set before any
			// bytes are sent.
			byte[] binary = fileManager.readFile(directoryName, fileName);
			// Set up the response MIME-type header
			response.setContentType(contentType);
			response.setContentLength(binary.length);
			// An inline disposition lets the browser show the file instead of saving it, and
			// suggests fileName as the name.
			response.setHeader("Content-disposition", "inline; filename=\""+fileName+"\"");
			// Stream to the requester
			OutputStream outputStream = response.getOutputStream();
			outputStream.write(binary);
			outputStream.flush();
			outputStream.close();
			// Deletion happens only after the full body has been written and the stream closed;
			// the result of delete is ignored.
			if(isDeleteFile) { // delete file after complete stream to client
				downloadFile.delete();
			}
		} else { // file NOT found
			StringBuilder htmlContent = new StringBuilder();
			htmlContent.append("<html>");
				htmlContent.append("<head>");
					htmlContent.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">");
					htmlContent.append("<title>Download File</title>");
				htmlContent.append("</head>");
				htmlContent.append("<body>");
					htmlContent.append("<b>File not found.</b>");
				htmlContent.append("</body>");
			htmlContent.append("</html>");
			response.setContentType("text/html");
			PrintWriter out = response.getWriter();
			out.println(htmlContent.toString());
		}
	}

}
