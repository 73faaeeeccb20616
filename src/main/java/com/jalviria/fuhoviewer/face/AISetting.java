/*
 * Uploads face images to a device over HTTP, deletes faces on it, and prepares bitmaps for upload.
 * The two upload methods build a multipart/form-data POST by hand with Basic authentication,
 * stream the JPEG file after the form fields, then read the response code. deleteFacesData posts a
 * text command through httpGetFacesDate and retries on empty replies. The bitmap helpers read EXIF
 * orientation, rotate, shrink to fit 1920x1080, paste onto a white 1920x1080 canvas or save as
 * JPEG. All methods are static and share only the constant URL fragments; the only calls between
 * them are getCompositeBitmap to imageCompress, decodeBitmap to rotaingImageView, and
 * deleteFacesData to httpGetFacesDate.
 */
package com.jalviria.fuhoviewer.face;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Every method that opens an HttpURLConnection must run off the Android main thread, which rejects
 * network I/O.
 */
public class AISetting {

    /**
     * Path fragments for the upload URL: ADD_FACE_JPG, an optional person id, then CGI, giving for
     * example /AddFaceJpg5.cgi for person id 5 or /AddFaceJpg.cgi without one.
     */
    static String ADD_FACE_JPG = "/AddFaceJpg";
    static String CGI = ".cgi";

    /**
     * Unlike the path constants this has no leading slash, because deleteFacesData sends it as the
     * start of the request body, not as part of the URL.
     */
    static String FACE_DELETE = "FaceDelete";

    static String GET_FACE_LIST = "/FaceList";

    static String DB_KILL = "/restoreIVSFaceDBKill";

    static String DB_ASK = "/restoreIVSFaceDBAsk";

    //Face
    public static int HttpUploadFaceData(String picPath, String ip, String port, String id, String pass, String uname,
                                  String personid, String addPersonMode, String desc){
        // Returns 200 only when the device answers HTTP 200 with a body containing OK, -1 when it
        // answers 200 without OK, the HTTP code for any other status, and 0 if an exception is
        // thrown before a response code is read.
        int res = 0;
        String end = "\r\n";
        String boundary = "---------------------------FaceData";
        String postUrl = "";
        if (Integer.valueOf(addPersonMode) != 3) {
            postUrl = "http://" + ip + ":" + port + ADD_FACE_JPG + personid + CGI;
        }
        else{
            postUrl = "http://" + ip + ":" + port + ADD_FACE_JPG + CGI;
        }
        // Basic authentication value: id and pass joined by a colon and Base64 encoded; NO_WRAP
        // keeps the value on one line so no line break ends up inside the header.
        String reqStr = id + ":" +pass ;
        String reqStrAuth =  new String(Base64.encode(reqStr.getBytes(),Base64.NO_WRAP ));


        File sourceFile = new File(picPath);
        FileInputStream mFileInputStream = null;

        HttpURLConnection conn= null;
        DataOutputStream outputStream  = null;
        try {
            mFileInputStream = new FileInputStream(sourceFile);
            String lineEnd = end;
            String twoHyphens = "--";

            URL url = new URL( postUrl);
            conn = (HttpURLConnection) url.openConnection();
            // Both timeouts are 15 seconds; a timeout surfaces as an exception caught below,
            // leaving res at 0.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setDoInput(true);// 允许输入流
            conn.setDoOutput(true);// 允许输出流
            conn.setUseCaches(false);// 不允许使用缓存
            conn.setRequestMethod("POST"); // 请求方式

            conn.setRequestProperty("Authorization", "Basic " + reqStrAuth);
            conn.setRequestProperty("User-Agent", "Windows Face Tool");
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary="+ boundary);
            conn.setRequestProperty("Host", ip+":"+port);

            // Each part starts with two hyphens plus the boundary, then its headers, a blank line
            // and the value. The file part's headers end with the blank line, so the JPEG bytes
            // written next become its content.
            StringBuilder headerInfo = new StringBuilder();
            headerInfo.append(twoHyphens+boundary+lineEnd);
            headerInfo.append("Content-Disposition: form-data; name=\"NAME\""+lineEnd+lineEnd);
            headerInfo.append(uname+lineEnd);
            headerInfo.append(twoHyphens+boundary+lineEnd);
            headerInfo.append("Content-Disposition: form-data; name=\"DESC\""+lineEnd+lineEnd);
            headerInfo.append(desc+lineEnd);
            headerInfo.append(twoHyphens+boundary+lineEnd);
            headerInfo.append("Content-Disposition: form-data; name=\"AddFaceJpgFile\"; filename=\"" +sourceFile.getName() +"\"" +lineEnd);
            headerInfo.append("Content-Type: image/jpeg" +lineEnd+lineEnd);
            // Encoded as UTF-8 so a name or description outside ASCII reaches the device as UTF-8
            // bytes.
            byte[] headerData = headerInfo.toString().getBytes("UTF-8");

            Log.i("TAG","headerInfo.length:"+headerData.length +"  sourceFile.length = " + sourceFile.length());

            conn.setRequestProperty("Cache-Control", "no-cache");

            // Getting the output stream commits the request headers, so every setRequestProperty
            // call has to come before this line.
            outputStream = new DataOutputStream(conn.getOutputStream());
            // 输出数据表头
            outputStream.write(headerData);

            // 上传文件的二进制数据
            int bytesAvailable = mFileInputStream.available();
            // Copies the file in chunks of at most 1 MiB sized from available(); e.g. a 2.5 MiB
            // file is sent as 1 MiB, 1 MiB and 0.5 MiB. When available() reports 0 the buffer is
            // empty, read returns 0 and the loop ends; it also ends on -1 at end of file.
            int maxBufferSize = 1024*1024;
            int bufferSize = Math.min(bytesAvailable, maxBufferSize);
            Log.i("TAG","read size:"+bufferSize +"  name ="+ uname);
            byte[] buffer = new byte[bufferSize];
            int read = mFileInputStream.read(buffer, 0, bufferSize);

            // 需要大文件发送需要进行拆包发送
            while(read > 0){
                outputStream.write(buffer, 0, read);
                bytesAvailable = mFileInputStream.available();
                bufferSize = Math.min(bytesAvailable, maxBufferSize);
                Log.i("TAG","read size:"+bufferSize + "   bytesAvailable:" +bytesAvailable);
                buffer = new byte[bufferSize];
                read = mFileInputStream.read(buffer, 0, bufferSize);
            }
            // Ends the file data with CRLF and then writes the closing delimiter, the boundary
            // with two hyphens on each side.
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(twoHyphens+boundary+twoHyphens+lineEnd);

            //刷新
            outputStream.flush();

            // getResponseCode completes the request and blocks until the device answers or the
            // read timeout passes.
            res = conn.getResponseCode();
            Log.i("TAG", "HTTP Response is : " + conn.getResponseMessage()+": "+res);
            // An HTTP 200 alone is not success: res is set to -1 first so it stays -1 if reading
            // the body fails or the body lacks OK.
            if (res == 200) {
                res = -1;
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line = null;
                StringBuffer stringBuffer = new StringBuffer();
                // Lines are joined without separators, so the OK check searches the whole body as
                // one string.
                while ((line = in.readLine()) != null) {
                    stringBuffer.append(line);
                }
                in.close();

                Log.d("TAG", "200" +stringBuffer.toString());

                if(stringBuffer.toString().indexOf("OK") >= 0){
                    Log.d("TAG", "Success");
                    res = 200;
                }
                else{
                    Log.d("TAG", "Error");
                    res = -1;
                }
            }
            else{
                Log.d("TAG", "" + conn.getResponseCode());
            }
            // The finally block closes the streams again, covering the path where an exception
            // skips these lines.
            mFileInputStream.close();
            outputStream.close();

        } catch (MalformedURLException e) {
            e.printStackTrace();
            Log.e("TAG", "MalformedURLException: "	+ e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("TAG", "pload file to server Exception : " + e.getMessage());
        } finally{
            // Close errors are ignored so they cannot change the result already held in res.
            try {
                if (mFileInputStream != null) {
                    mFileInputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (Exception e) {

            }
        }

        return res;
    }

    public static int HttpUploadFaceData2(String picPath, String ip, String port, String id, String pass, String uname){
        // Posts the same multipart form as HttpUploadFaceData to the fixed /AddFaceJpg.cgi path
        // with an empty DESC value, and returns the raw HTTP status, or 0 if an exception is
        // thrown before the status is read.
        int res = 0;
        String end = "\r\n";
        String boundary = "---------------------------FaceData";
        String postUrl = "";
        postUrl = "http://" + ip + ":" + port + "/AddFaceJpg.cgi";
        String reqStr = id + ":" +pass ;
        String reqStrAuth =  new String(Base64.encode(reqStr.getBytes(),Base64.NO_WRAP ));


        File sourceFile = new File(picPath);
        FileInputStream mFileInputStream = null;

        HttpURLConnection conn= null;
        DataOutputStream outputStream  = null;
        try {
            mFileInputStream = new FileInputStream(sourceFile);
            String lineEnd = end;
            String twoHyphens = "--";

            URL url = new URL( postUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setDoInput(true);// 允许输入流
            conn.setDoOutput(true);// 允许输出流
            conn.setUseCaches(false);// 不允许使用缓存
            conn.setRequestProperty("Authorization", "Basic " + reqStrAuth);
            conn.setRequestMethod("POST"); // 请求方式
            // All headers, including this one, are set before getOutputStream below commits them.
            conn.setRequestProperty("Connection",  "Keep-Alive");
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary="+ boundary);
            conn.setRequestProperty("Host", ip+":"+port);
            conn.setRequestProperty("Cache-Control", "no-cache");

            StringBuilder headerInfo = new StringBuilder();
            headerInfo.append(twoHyphens+boundary+lineEnd);
            headerInfo.append("Content-Disposition: form-data; name=\"NAME\""+lineEnd+lineEnd);
            headerInfo.append(uname+lineEnd);
            headerInfo.append(twoHyphens+boundary+lineEnd);
            headerInfo.append("Content-Disposition: form-data; name=\"DESC\""+lineEnd+lineEnd);
            // DESC has no value: the blank line after its headers is followed directly by the CRLF
            // that ends the part.
            headerInfo.append(lineEnd);
            headerInfo.append(twoHyphens+boundary+lineEnd);
            headerInfo.append("Content-Disposition: form-data; name=\"AddFaceJpgFile\"; filename=\"" +sourceFile.getName() +"\"" +lineEnd);
            headerInfo.append("Content-Type: image/jpeg" +lineEnd+lineEnd);

            byte[] headerData = headerInfo.toString().getBytes("UTF-8");

            outputStream = new DataOutputStream(conn.getOutputStream());
            // 输出数据表头
            outputStream.write(headerData);

            // 上传文件的二进制数据
            int bytesAvailable = mFileInputStream.available();
            int maxBufferSize = 1024*1024;
            int bufferSize = Math.min(bytesAvailable, maxBufferSize);
            byte[] buffer = new byte[bufferSize];
            int read = mFileInputStream.read(buffer, 0, bufferSize);

            // 需要大文件发送需要进行拆包发送
            while(read > 0){
                outputStream.write(buffer, 0, read);
                bytesAvailable = mFileInputStream.available();
                bufferSize = Math.min(bytesAvailable, maxBufferSize);
                Log.i("TAG","read size:"+bufferSize);
                buffer = new byte[bufferSize];
                read = mFileInputStream.read(buffer, 0, bufferSize);
            }

            // Footer as UTF-8 bytes: CRLF ending the file data, then --boundary--.
            byte[] foot = new StringBuilder().append("\r\n").append("--").append(boundary).append("--").append(end).toString().getBytes("UTF-8");
            outputStream.write(foot);

            //刷新
            outputStream.flush();
            Log.i("TAG","flush" );

            res = conn.getResponseCode();
            Log.i("TAG", "conn.getResponseMessage()" );
            Log.i("TAG", "HTTP Response is : " + conn.getResponseMessage()+": "+res);
            // Only the status code is checked; the body is never read, so a 200 carrying an error
            // text still returns 200.
            if (res == 200) {
                Log.d("TAG", "Success");
            }
            else{
                Log.d("TAG", "" + conn.getResponseCode());
            }
            mFileInputStream.close();
            outputStream.close();

        } catch (MalformedURLException e) {
            e.printStackTrace();
            Log.e("TAG", "MalformedURLException: "	+ e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("TAG", "pload file to server Exception : " + e.getMessage());
        } finally{
            try {
                if (mFileInputStream != null) {
                    mFileInputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (Exception e) {

            }
        }

        return res;
    }

    //Camera Data
    public static Bitmap getCompositeBitmap(final Bitmap bitmap) {
        // Returns a white 1920x1080 RGB_565 image with the input, shrunk by imageCompress to fit
        // if needed, drawn at its own size in the top left corner; e.g. a 1600x1200 input fits at
        // 90 percent as 1440x1080, leaving a white strip on the right.
        Bitmap resizeB = null;
        Bitmap resBitmap = Bitmap.createBitmap(1920, 1080, Bitmap.Config.RGB_565);

        resizeB = imageCompress(bitmap);

        // Filled white before drawing so the area outside the pasted image is white rather than
        // the initial black.
        resBitmap.eraseColor(Color.WHITE);

        try {
            Canvas canvas = new Canvas(resBitmap);

            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setFilterBitmap(true);// 过滤一些
            paint.setDither(true);// 设置防抖动

            // src and dst have the same size, so the image is copied without further scaling and
            // is never centred.
            Rect src = new Rect(0, 0, resizeB.getWidth(), resizeB.getHeight());
            Rect dst = new Rect(0,0,resizeB.getWidth(), (resizeB.getHeight() ));
            // 把resizeB的src区域画到resBitmap的dst区域上
            canvas.drawBitmap(resizeB, src, dst, paint);
        } catch (Exception e) {
        }
        // Any drawing failure, including a null input, is swallowed and the white canvas is still
        // returned.
        return resBitmap;
    }

    /**
     * Shrinks an image larger than 1920x1080 by one uniform factor picked in 5 percent steps (100,
     * 95, 90 ...) until both sides fit; images already within bounds, and any input that throws,
     * are returned unchanged.
     */
    public static Bitmap imageCompress(Bitmap image) {
        int number = 100;

        try {
            int width = image.getWidth();
            int height = image.getHeight();

            Log.d("TAG_Image", "imageCompress 原圖比例：" + width + "X" + height);

            if (width > 1920 || height > 1080) {
                float ScaleR_X = 0.0F;
                float ScaleR_Y = 0.0F;
                int scaledWidth = width;
                int scaledHeight = height;

                // 每次縮小5%，直到不超過1920x1080
                while (scaledWidth > 1920 || scaledHeight > 1080) {
                    // Both expressions reduce to number / 100, so X and Y get the same factor and
                    // the aspect ratio is kept. For 4000x3000, 40 percent still gives 1600x1200,
                    // and 35 percent gives 1400x1050, which fits, so the loop stops with a factor
                    // of about 0.35.
                    ScaleR_X = (float)(number * width * 0.01 / width);
                    ScaleR_Y = (float)(number * height * 0.01 / height);

                    scaledWidth = (int)(width * ScaleR_X);
                    scaledHeight = (int)(height * ScaleR_Y);

                    // Decremented after the factor is computed, so after the loop number is 5
                    // below the factor actually used, e.g. 30 for the 35 percent case; the log
                    // below prints this lowered value.
                    number = number - 5;
                }

                Matrix matrix = new Matrix();
                matrix.postScale(ScaleR_X, ScaleR_Y); //长和宽放大缩小的比例

                // Filtering is on for smoother downscaling; a new bitmap is returned and the input
                // is not recycled here.
                image = Bitmap.createBitmap(image, 0, 0, width, height, matrix, true);

                Log.d("TAG_Image", "number = " + number + "  imageCompress 圖比例：" + image.getWidth() + "X" + image.getHeight());
                return image;
            }
        } catch (Exception e) {
            Log.d("TAG", "imageCompress Err");
        }
        return image;
    }

    /**
     * Writes the bitmap as JPEG at quality 100, replacing the file's contents; an unopenable path
     * only prints a stack trace, and since nothing is returned a caller can only check the file
     * itself.
     */
    public static void saveBitmap(Bitmap bitmap, File  file){
        try {
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            try {
                out.flush();
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads EXIF orientation from a file path and maps only the three pure rotations to 90, 180 or
     * 270; flipped or transposed values, a missing tag and an unreadable file all give 0.
     */
    public static int readPictureDegree(String path) {
        int degree = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(path);
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90://旋轉90度
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180://旋轉180度
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270://旋轉270度
                    degree = 270;
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return degree;
    }

    /**
     * 將圖片按照某個角度進行旋轉
     *
     * @param degree 旋轉的角度
     * @return 旋轉後的圖片
     */
    public static Bitmap rotaingImageView(int degree, Bitmap bitmap) {
        // Rotates clockwise by degree. When a new bitmap is produced the input is recycled, so the
        // caller must use only the returned bitmap afterwards; if createBitmap runs out of memory
        // the input comes back unrotated and unrecycled.
        Bitmap returnBm = null;
        // 根據旋轉角度，生成旋轉矩陣
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        // 將原始圖片按照旋轉矩陣進行旋轉，並得到新的圖片
        try {
            returnBm = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } catch (OutOfMemoryError e) {
        }
        if (returnBm == null) {
            returnBm = bitmap;
        }
        // Keeps the returned bitmap from being recycled when it is the same object as the input,
        // as after the out-of-memory fallback above.
        if (bitmap != returnBm) {
            bitmap.recycle();
        }
        return returnBm;
    }

    /**
     * Decodes an image from a content Uri and rotates it upright from its EXIF tag, returning null
     * for a null Uri.
     */
    public static Bitmap decodeBitmap(Context context,Uri uri) {
        if (uri == null) {
            return null;
        }
        InputStream input = null;
        Bitmap bitmap = null;
        try {

            // decodeStream consumes the stream, so it is closed and the Uri opened a second time
            // for ExifInterface to read the tags from the start.
            input = context.getContentResolver().openInputStream(uri);
            bitmap = BitmapFactory.decodeStream(input);
            int orientation = ExifInterface.ORIENTATION_NORMAL;
            input.close();
            input = context.getContentResolver().openInputStream(uri);

            try {
                orientation = new ExifInterface(input).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);

            } catch (IOException e) {
                Log.d("TAG","ExifInterface err = "+e.getMessage());
                // 0 matches no case below, so an unreadable EXIF block leaves the bitmap
                // unrotated.
                orientation = 0;
            }
            Log.d("TAG","decodeBitmap orientation"+orientation);
            // Flip variants are handled by rotation alone: TRANSPOSE as 90, FLIP_VERTICAL as 180
            // and TRANSVERSE as 270, with no mirroring; rotaingImageView recycles the decoded
            // bitmap when it returns a new one.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    bitmap = rotaingImageView(90, bitmap);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    bitmap = rotaingImageView(180, bitmap);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    bitmap = rotaingImageView(270, bitmap);
                    break;
            }
            input.close();

        } catch (IOException e) {
            // An IOException returns whatever bitmap was assigned so far: null if the first open
            // failed, or the unrotated bitmap if the second open failed.
            Log.d("TAG","ExifInterface err2 = "+e.getMessage());
        }

        return bitmap;
    }

    /**
     * Returns the same degree mapping as decodeBitmap for a content Uri without decoding the
     * pixels; an IOException gives 0.
     */
    public static int getOrientation(Context context, Uri uri) {
        InputStream is = null;
        int r=0;

        try {
            is = context.getContentResolver().openInputStream(uri);
            switch (new ExifInterface(is).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    r=90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    r=180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    r=270;
                    break;
            }

            is.close();
        } catch (IOException e) {
            Log.d("IOException: ",e.getMessage());
        }

        return r;
    }

    //DeleteFace
    public static boolean deleteFacesData(String ip, String port, String id, String pass, String faceId, String addPersonMode, String personid) {
        // Returns true only when the device replies exactly OK FaceDelete; any other outcome,
        // including a non-numeric addPersonMode, an interrupted sleep or a failed request, returns
        // false.
        boolean result = false;
        String postUrl = "";
        int retryCount = 0;
        String reqStr = id + ":" + pass;
        String reqStrAuth = new String(Base64.encode(reqStr.getBytes(), Base64.NO_WRAP));
        try {
            String getFacesDate = null;
            // Retries only while the reply is empty, which httpGetFacesDate returns on a non-200
            // status or an exception; a non-empty reply other than the success text ends the loop
            // after one attempt. At most three requests are made, with a 100 ms pause after each
            // failed one.
            while (getFacesDate == null || getFacesDate.equals("")) {
                if (retryCount >= 3)
                    return result;
                // The command goes to the server root; the body, not the path, selects the action.
                postUrl = "http://" + ip + ":" + port;
                // the delete command is sent as the request body
                String urlParameters;
                // A mode other than 3 puts faceId into the key: faceId 2 and personid 7 give
                // FaceDelete2=7, while mode 3 gives FaceDelete=7.
                if (Integer.valueOf(addPersonMode) != 3) {
                    urlParameters = FACE_DELETE + faceId + "=" + personid;
                } else {
                    urlParameters = FACE_DELETE + "=" + personid;
                }
                getFacesDate = httpGetFacesDate(postUrl, reqStrAuth, urlParameters);
                if (getFacesDate != null && getFacesDate.equals("OK FaceDelete")) {
                    return true;
                } else {
                    retryCount++;
                    Thread.sleep(100);
                    Log.d("TAG", "retryCount = " + retryCount);
                }
            }
        } catch (Exception e) {


        }
        return result;
    }

    /**
     * Despite the name this POSTs urlParameters as the raw body with Basic authentication and 5
     * second timeouts, and returns the reply lines joined without separators on HTTP 200; any
     * other status or an exception yields an empty string, never null.
     */
    public static String httpGetFacesDate(String targetURL, String reqStrAuth, String urlParameters) {
        HttpURLConnection connection = null;
        BufferedReader rd = null;
        StringBuffer response = new StringBuffer();
        DataOutputStream outputSteam = null;
        try {
            //Create connection
            URL url = new URL(targetURL);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
            connection.setRequestProperty("Authorization", "Basic " + reqStrAuth);
            connection.setConnectTimeout(5000);//设置连接超时时间
            connection.setReadTimeout(5000);//设置读取超时时间
            connection.setDoOutput(true);

            // Send request
            outputSteam = new DataOutputStream(connection.getOutputStream());
            // writeBytes keeps only the low byte of each char, so the command must be ASCII.
            outputSteam.writeBytes(urlParameters);
            outputSteam.flush();
            // The body is closed before getResponseCode so the request is complete when the status
            // is read.
            outputSteam.close();

            // Get Response
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                response = new StringBuffer();
                String line;
                while ((line = rd.readLine()) != null) {
                    response.append(line);
                }
                rd.close();
            }

        } catch (Exception e) {
            // Discards any partial reply so a failure while reading cannot be mistaken for a
            // shorter valid answer.
            response = new StringBuffer();
            e.printStackTrace();
        } finally {
            try {
                if (outputSteam != null) {
                    outputSteam.close();
                }
                if (rd != null) {
                    rd.close();
                }
            } catch (Exception e) {
            }
        }
        return response.toString();
    }
}
