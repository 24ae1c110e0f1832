package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HttpClient {

	public static HttpConnection connection = null;
	public static InputStream inputStream = null;
	public static DataInputStream dataInput = null;
	public static ByteArrayOutputStream byteBuffer = null;
	public static byte responseBytes[] = null;
	
    private static String readResponse() throws IOException {
    	// Get the response data
        inputStream = connection.openInputStream();
        dataInput = new DataInputStream(inputStream);
        int len = (int)connection.getLength();
        if (len != -1) {
            responseBytes = new byte[len];
            dataInput.readFully(responseBytes);
        } else {
            int ch;
            byteBuffer = new ByteArrayOutputStream();
            while ((ch = dataInput.read()) != -1) {
                byteBuffer.write(ch);
            }
            responseBytes = byteBuffer.toByteArray();
        }

        // Return the response message
        return new String(responseBytes);
    }
    
    /**
     * Connects to the service url with the given process and the stored
     * credentials, returning the result as a string. Some processes take
     * extra parameters; these should be specified in the extraParams String.
     *
     * @param process The value for the process query parameter
     * @param extraParams Any extra query parameters, such as camId, etc, each
     *        value encoded with encodeParam
     * @return a string containing the result of the operation, "ConnERR:" and
     *         the response code if the server did not answer OK, or null if fails
     */
    public final static String fetchText(String process, String extraParams) {
        StringBuffer urlBuf = new StringBuffer();
        if (extraParams != null) {
            urlBuf.append(AppState.getInstance().serviceUrl).append("?process=")
            		.append(process).append("&").append("username=")
            		.append(encodeParam(AppState.getInstance().username)).append("&")
            		.append("password=").append(encodeParam(AppState.getInstance().password))
            		.append("&").append(extraParams);

        } else {
        	urlBuf.append(AppState.getInstance().serviceUrl)
        			.append("?process=").append(process).append("&")
        			.append("username=").append(encodeParam(AppState.getInstance().username))
        			.append("&").append("password=")
        			.append(encodeParam(AppState.getInstance().password));
        }

        // Encode the url appropriately
        String encUrl = urlEncode(urlBuf.toString());
        
        String result = null;

        try {
            // Open up a connection
            connection = (HttpConnection)Connector.open(encUrl);

            // Fetch the data
            int response = connection.getResponseCode();
            if (response == HttpConnection.HTTP_OK) {
                result = readResponse();
            }
            else {
                result = "ConnERR:" + connection.getResponseCode();
            }
        } catch (Exception e) {
            result = null;
        } finally {
        	try {
	            if (byteBuffer != null) {
	                byteBuffer.close();
	            }
	            if (dataInput != null) {
	                dataInput.close();
	            }
	            if (inputStream != null) {
	                inputStream.close();
	            }
	            if (connection != null) {
	                connection.close();
	            }
        	}
        	catch (Exception ee) {
        		result = null;
        	}
        }

        return result;
    }
    
    /**
     * Fetch an image from the specified url, using basic authentication if a
     * username is given, and scale it to the requested size.
     *
     * @param imageUrl The url to download the image from
     * @param username The basic authentication username, or null/empty for none
     * @param password The basic authentication password
     * @param targetHeight The height of the returned image
     * @param targetWidth The width of the returned image
     * @return img An Image object containing the downloaded image, or null if fails
     */
    public final static Image fetchImage(String imageUrl, String username,
    		String password, int targetHeight, int targetWidth) {

        Image img = null;
        
        try {
            // Encode the url appropriately
            String encUrl = urlEncode(imageUrl);
            
        	// Open up a connection
            connection = (HttpConnection)Connector.open(encUrl);
            
            // Add basic authentication details, if required
            if (username != null && username.length() > 0) {
            	connection.setRequestProperty("Authorization", "Basic " +
            			Base64Encoder.encodeCredentials(username, password));
            }

            // Fetch the data
            int response = connection.getResponseCode();
            if (response == HttpConnection.HTTP_OK) {
                inputStream = connection.openInputStream();
                dataInput = new DataInputStream(inputStream);
                int len = (int)connection.getLength();
                if (len != -1) {
                    byte imageBytes[] = new byte[len];
                    dataInput.readFully(imageBytes);
                    img = Image.createImage(imageBytes, 0, imageBytes.length);
                } else {
                    int ch;
                    byteBuffer = new ByteArrayOutputStream();
                    while ((ch = dataInput.read()) != -1) {
                        byteBuffer.write(ch);
                    }
                    byte imageBytes[] = byteBuffer.toByteArray();
                    img = Image.createImage(imageBytes, 0, imageBytes.length);
                }

                /* Zoom the image if neccessary */
                img = scaleImage(img, targetWidth, targetHeight);
            }
        } catch (Exception e) {
            img = null;
        } finally {
        	try {
	            if (byteBuffer != null) {
	                byteBuffer.close();
	            }
	            if (dataInput != null) {
	                dataInput.close();
	            }
	            if (inputStream != null) {
	                inputStream.close();
	            }
	            if (connection != null) {
	                connection.close();
	            }
        	}
        	catch (Exception ee) {
        		img = null;
        	}
        }

        return img;
    }
    
    /**
     * Helper for resizing images, scaling first horizontally and then
     * vertically one pixel column/row at a time.
     * 
     * @param src Image to resize
     * @param width The new image width
     * @param height The new image height
     * @return a scaled version of the source image, with dimensions width/height
     */
    private final static Image scaleImage(Image src, int width, int height) {
        int srcWidth = src.getWidth();
        int srcHeight = src.getHeight();
        
        Image tmp = Image.createImage(width, srcHeight);
        Graphics g = tmp.getGraphics();
        int ratio = (srcWidth << 16) / width;
        int pos = ratio / 2;
        
        /*********************** Horizontal Bitmap Scale *************************/
        for (int x = 0; x < width; x++) {
            g.setClip(x, 0, 1, srcHeight);
            g.drawImage(src, x - (pos >> 16), 0, Graphics.LEFT | Graphics.TOP);
            pos += ratio;
        }

        Image resizedImage = Image.createImage(width, height);
        g = resizedImage.getGraphics();
        ratio = (srcHeight << 16) / height;
        pos = ratio / 2;
        
        /*********************** Vertical Bitmap Scale *************************/
        for (int y = 0; y < height; y++) {
            g.setClip(0, y, width, 1);
            g.drawImage(tmp, 0, y - (pos >> 16), Graphics.LEFT | Graphics.TOP);
            pos += ratio;
        }
        
        return resizedImage;
    }
    
    /**
     * Encode a query parameter value, percent-encoding its UTF-8 bytes other
     * than letters, digits and '-', '_', '.', '~', so that characters such as
     * '&', '=', '+', '%' or '#' reach the service as part of the value.
     *
     * @param value The value to encode
     * @return the encoded value
     */
    public static String encodeParam(String value) {
        byte[] bytes;
        try {
            bytes = value.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            bytes = value.getBytes();
        }
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xFF;
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
                    || b == '-' || b == '_' || b == '.' || b == '~') {
                buf.append((char)b);
            } else {
                buf.append('%').append(Integer.toHexString(0x100 | b).substring(1).toUpperCase());
            }
        }
        return buf.toString();
    }
    
    /**
     * Encode a URL, replacing spaces with their percent-encoded form.
     * @param url The URL to encode
     * @return the encoded result
     */
    private static String urlEncode(String url) {
        if (url != null) {
            StringBuffer buf = new StringBuffer();
            int i = 0;
            char ch;
            
            try {
                for ( ;; ) {
                    ch = url.charAt(i++);
                    
                    if (ch == ' ') {
                        buf.append("%");
                        if (ch <= 0xF) {
                            buf.append("0");
                        }
                        buf.append(Integer.toHexString(ch));
                    } else {
                        buf.append(ch);
                    }
                }
            } catch(Exception e) {
            	// charAt throws once the end of the string is reached
            	return buf.toString();
            }
        } else {
            return null;
        }
    }
}
