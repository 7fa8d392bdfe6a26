/*
 * Runs a small HTTP server on port 8080 from a background coroutine so a browser on the same
 * network can upload a text file to the device. onCreate first sizes the QR view. It then opens
 * the ServerSocket, shows the URL and a QR code of it on the main thread, and accepts connections
 * one at a time. handleClient reads the headers and body, serves the upload form for GET and
 * passes POST bodies to handleUpload, which relies on parseMultipart and saveFile. isRunning and
 * serverSocket are shared between the accept loop and onDestroy, which clears the flag and closes
 * the socket to end the loop.
 */
package com.dornenor.novel

import android.graphics.Bitmap
import android.os.Bundle
import android.os.Environment
import android.util.DisplayMetrics
import android.util.Log
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.net.ServerSocket
import java.net.Socket
import java.nio.charset.Charset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WebServerImportActivity : SwipeBackActivity() {

    private lateinit var qrCodeImageView: ImageView
    private lateinit var serverAddressText: TextView
    /**
     * Only written on the main thread, through withContext(Dispatchers.Main) in the server
     * coroutine.
     */
    lateinit var statusText: TextView
    private lateinit var btnStopServer: Button
    /**
     * Assigned on the IO coroutine and closed by onDestroy; closing it makes a blocked accept
     * throw, which ends the loop once isRunning is false.
     */
    var serverSocket: ServerSocket? = null
    /**
     * Checked by the accept loop before each accept, so clearing it takes effect only after the
     * current accept returns or throws.
     */
    var isRunning = false
    private val port = 8080

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_server_import)

        qrCodeImageView = findViewById(R.id.qrCodeImageView)
        serverAddressText = findViewById(R.id.serverAddressText)
        statusText = findViewById(R.id.statusText)
        btnStopServer = findViewById(R.id.btnStopServer)

        // ========== 适应方形小屏幕 ==========
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        val screenWidth = displayMetrics.widthPixels
        val screenHeight = displayMetrics.heightPixels
        val density = displayMetrics.density
        
        // 判断是否是方形小屏幕（宽高相等且宽度小于600像素）
        val isSmallSquareScreen = screenWidth == screenHeight && screenWidth < 600
        
        // On a 480 px square screen the QR view becomes 336 px per side and the content gets 48 px
        // of padding on every side.
        if (isSmallSquareScreen) {
            // 方形小屏幕：进一步缩小二维码区域
            val qrCodeSizePx = (screenWidth * 0.7).toInt()  // 二维码占屏幕宽度的70%
            val layoutParams = qrCodeImageView.layoutParams
            layoutParams.width = qrCodeSizePx
            layoutParams.height = qrCodeSizePx
            qrCodeImageView.layoutParams = layoutParams
            
            // 调整padding，让内容更紧凑
            val contentLayout = findViewById<LinearLayout>(R.id.contentLayout)
            val padding = (screenWidth * 0.1).toInt()
            contentLayout.setPadding(padding, padding, padding, padding)
        } else {
            // 普通屏幕
            val qrCodeSizePx = ((if (density >= 2) 240 else 200) * density).toInt()
            val layoutParams = qrCodeImageView.layoutParams
            layoutParams.width = qrCodeSizePx
            layoutParams.height = qrCodeSizePx
            qrCodeImageView.layoutParams = layoutParams
        }

        btnStopServer.setOnClickListener(ActionClickListener(2, this))

        // 启动Web服务器
        CoroutineScope(Dispatchers.IO).launch {
            try {
                serverSocket = ServerSocket(port)
                isRunning = true
                // Left before the socket opened: onDestroy had nothing to close yet.
                if (isDestroyed) { isRunning = false; serverSocket?.close() }

                val ipAddress = getLocalIpAddress()
                val serverUrl = "http://$ipAddress:$port"

                withContext(Dispatchers.Main) {
                    serverAddressText.text = "服务器地址: $serverUrl"
                    try {
                        val qrCodeWriter = QRCodeWriter()
                        // The URL is encoded into a 400x400 matrix, and the loop below copies each
                        // module into the bitmap as a black or white pixel.
                        val bitMatrix = qrCodeWriter.encode(serverUrl, BarcodeFormat.QR_CODE, 400, 400)
                        val width = bitMatrix.width
                        val height = bitMatrix.height
                        // RGB_565 is enough because only black and white are ever drawn.
                        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)

                        for (x in 0 until width) {
                            for (y in 0 until height) {
                                bitmap.setPixel(x, y, if (bitMatrix[x, y]) android.graphics.Color.BLACK else android.graphics.Color.WHITE)
                            }
                        }
                        qrCodeImageView.setImageBitmap(bitmap)
                    } catch (e: Exception) {
                        Log.e("WebServer", "生成二维码失败", e)
                    }
                    statusText.text = "服务器运行中，等待上传..."
                }

                // Clients are served one after another on this coroutine; the next accept waits
                // until handleClient has returned and closed the previous socket.
                while (isRunning) {
                    try {
                        val clientSocket = serverSocket?.accept()
                        // A client that stalls is dropped after 10 s, so it can't hold up the next upload.
                        clientSocket?.soTimeout = 10000
                        clientSocket?.let { handleClient(it) }
                    } catch (e: Exception) {
                        // After onDestroy closes the socket, accept throws, but isRunning is
                        // already false, so the error is not logged and the loop exits.
                        if (isRunning) Log.e("WebServer", "客户端连接错误", e)
                    }
                }
            } catch (e: Exception) {
                Log.e("WebServer", "服务器启动失败", e)
                withContext(Dispatchers.Main) {
                    statusText.text = "服务器启动失败: ${e.message}"
                    statusText.setTextColor(android.graphics.Color.RED)
                }
            }
        }
    }

    private fun getLocalIpAddress(): String {
        try {
            val interfaces = java.util.Collections.list(java.net.NetworkInterface.getNetworkInterfaces())
            for (intf in interfaces) {
                val addrs = java.util.Collections.list(intf.inetAddresses)
                for (addr in addrs) {
                    if (!addr.isLoopbackAddress && addr is java.net.Inet4Address) {
                        return addr.hostAddress
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("WebServer", "获取IP地址失败", e)
        }
        return "0.0.0.0"
    }

    private fun handleClient(socket: Socket) {
        try {
            val inputStream = socket.getInputStream()
            val outputStream = socket.getOutputStream()
            val requestBuilder = StringBuilder()
            // Headers are read one byte at a time, so the stream stops exactly after the blank
            // line and no body bytes are consumed before the Content-Length loop below.
            val buffer = ByteArray(1)
            while (inputStream.read(buffer) != -1) {
                requestBuilder.append(String(buffer))
                if (requestBuilder.contains("\r\n\r\n")) break
            }

            // trim drops the blank line that ends the headers; the first element is the request
            // line and the rest are header lines.
            val lines = requestBuilder.toString().trim().split("\r\n")
            if (lines.isEmpty()) return
            val requestLine = lines[0]
            var contentLength = 0
            var contentType: String? = null
            for (i in 1 until lines.size) {
                if (lines[i].startsWith("Content-Length:", ignoreCase = true)) {
                    // A missing or non-numeric value leaves 0, so no body is read;
                    // "Content-Length: 20000" is read in chunks of 8192, 8192 and 3616 bytes.
                    contentLength = lines[i].substringAfter(":").trim().toIntOrNull() ?: 0
                }
                if (lines[i].startsWith("Content-Type:", ignoreCase = true)) {
                    contentType = lines[i].substringAfter(":").trim()
                }
            }

            val body = ByteArrayOutputStream()
            val chunk = ByteArray(8192)
            var read = 0
            // Stops early if the client closes, so postData can be shorter than declared; a read
            // that stalls past soTimeout throws and is caught below.
            while (read < contentLength) {
                val r = inputStream.read(chunk, 0, minOf(chunk.size, contentLength - read))
                if (r == -1) break
                body.write(chunk, 0, r)
                read += r
            }
            val postData = body.toByteArray()

            // Only the method prefix is checked, so a GET for any path returns the same upload
            // form.
            if (requestLine.startsWith("GET ")) {
                // The form posts back to the same URL as multipart/form-data with one field named
                // file, which is the shape parseMultipart expects.
                val html = """<!DOCTYPE html>
<html>
<head>
    <meta charset="UTF-8">
    <meta name="viewport" content="width=device-width, initial-scale=1.0">
    <title>导入小说</title>
    <style>
        body { font-family: Arial, sans-serif; max-width: 600px; margin: 50px auto; padding: 20px; background: #f5f5f5; }
        h1 { color: #333; text-align: center; }
        .upload-box { background: white; padding: 40px; border-radius: 8px; box-shadow: 0 2px 10px rgba(0,0,0,0.1); }
        input[type="file"] { display: block; width: 100%; margin: 20px 0; padding: 10px; border: 2px dashed #ccc; border-radius: 4px; }
        button { width: 100%; padding: 15px; background: #007bff; color: white; border: none; border-radius: 4px; font-size: 16px; cursor: pointer; }
        button:hover { background: #0056b3; }
        .tip { color: #666; font-size: 14px; text-align: center; margin-top: 20px; }
    </style>
</head>
<body>
    <h1>上传小说文件</h1>
    <div class="upload-box">
        <form method="POST" enctype="multipart/form-data">
            <input type="file" name="file" accept=".txt" required>
            <button type="submit">上传</button>
        </form>
    </div>
    <p class="tip">支持 .txt 格式文件（自动检测编码并转为UTF-8）</p>
</body>
</html>""".trimIndent()
                sendResponse(outputStream, "200 OK", "text/html", html.toByteArray(Charsets.UTF_8))
            } else if (requestLine.startsWith("POST ")) {
                handleUpload(outputStream, contentType, postData)
            } else {
                sendResponse(outputStream, "405 Method Not Allowed", "text/plain", "Method not allowed".toByteArray(Charsets.UTF_8))
            }
        } catch (e: Exception) {
            Log.e("WebServer", "处理请求错误", e)
        } finally {
            // The socket is closed on every path, which matches the Connection: close header that
            // sendResponse always writes.
            try { socket.close() } catch (e: Exception) {}
        }
    }

    @Throws(IOException::class)
    private fun handleUpload(outputStream: OutputStream, contentType: String?, postData: ByteArray) {
        try {
            var boundary: String? = null
            // The boundary is everything after "boundary=", so "multipart/form-data;
            // boundary=----abc" gives "----abc"; any other content type leaves it null and gets a
            // 400.
            if (contentType != null && contentType.contains("multipart/form-data")) {
                boundary = contentType.substringAfter("boundary=").trim()
            }
            if (boundary == null || postData.size == 0) {
                sendResponse(outputStream, "400 Bad Request", "text/plain", "Invalid request".toByteArray(Charsets.UTF_8))
                return
            }

            val result = parseMultipart(boundary, postData)
            if (result != null) {
                val (fileName, content) = result
                val savedPath = saveFile(fileName, content)
                if (savedPath != null) {
                    val html = """<!DOCTYPE html><html><head><meta charset="UTF-8"></head><body><h2>上传成功!</h2><p>文件已保存</p><a href="/">继续上传</a></body></html>"""
                    sendResponse(outputStream, "200 OK", "text/html", html.toByteArray(Charsets.UTF_8))
                    // Posted to the main thread only after the success page has been written,
                    // passing the uploaded file name.
                    runOnUiThread(ActionRunnable(this, fileName, 2))
                } else {
                    sendResponse(outputStream, "500 Internal Server Error", "text/plain", "Save failed".toByteArray(Charsets.UTF_8))
                }
            } else {
                sendResponse(outputStream, "400 Bad Request", "text/plain", "No file found".toByteArray(Charsets.UTF_8))
            }
        } catch (e: Exception) {
            Log.e("WebServer", "处理上传错误", e)
            // The exception's message, or "Error" if it has none, becomes the plain-text body.
            sendResponse(outputStream, "500 Internal Server Error", "text/plain", (e.message ?: "Error").toByteArray(Charsets.UTF_8))
        }
    }

    /**
     * Only the first part is used: it takes the bytes between the first and second delimiter,
     * drops the CRLF after the first delimiter and the CRLF before the second, and splits headers
     * from content at the first blank line. With data "--B\r\nH\r\n\r\nabc\r\n--B--", partStart is
     * 5 and partEnd is 13, so partData is "H\r\n\r\nabc", headerEnd is 1 and the content is "abc".
     */
    private fun parseMultipart(boundary: String, data: ByteArray): Pair<String, ByteArray>? {
        val delimiter = "--$boundary".toByteArray(Charsets.UTF_8)
        val doubleNewline = "\r\n\r\n".toByteArray(Charsets.UTF_8)
        val newline = "\r\n".toByteArray(Charsets.UTF_8)

        val startIdx = indexOf(data, delimiter, 0)
        if (startIdx == -1) return null
        val endIdx = indexOf(data, delimiter, startIdx + delimiter.size)
        if (endIdx == -1) return null

        val partStart = startIdx + delimiter.size + newline.size
        val partEnd = endIdx - newline.size
        if (partStart >= partEnd) return null

        val partData = data.copyOfRange(partStart, partEnd)
        val headerEnd = indexOf(partData, doubleNewline, 0)
        if (headerEnd == -1) return null

        val headers = String(partData.copyOfRange(0, headerEnd), Charsets.UTF_8)
        // Used when the part headers carry no filename="..." attribute.
        var fileName = "unknown.txt"
        val match = Regex("filename=\"([^\"]+)\"").find(headers)
        if (match != null) fileName = match.groupValues[1]

        val fileContent = partData.copyOfRange(headerEnd + doubleNewline.size, partData.size)
        // An empty file part returns null, which handleUpload answers with 400 "No file found".
        if (headerEnd + doubleNewline.size >= partData.size) return null
        return Pair(fileName, fileContent)
    }

    companion object{
        /**
         * 文本文件编码识别
         */
        fun detectCharset(bytes : ByteArray) : Charset {
            if(bytes.size>=3&& bytes[0]==(0xEF).toByte()&& bytes[1]==(0xBB).toByte()&&bytes[2]==(0xBF).toByte()){
                return  Charsets.UTF_8
            }
            if(bytes.size>=2&& bytes[0]==(0xFF).toByte() && bytes[1]==(0xFE).toByte()){
                return Charset.forName("UTF-16LE")
            }
            val utf8Text = String(bytes, Charsets.UTF_8)
            val hasUtf8Error = utf8Text.contains('\uFFFD')
            if(!hasUtf8Error){return Charsets.UTF_8;}

            try {
                val gbkText = String(bytes, Charset.forName("GBK"))
                if (!gbkText.contains('\uFFFD')) return Charset.forName("GBK")
            } catch (e: Exception) {}
            return Charsets.UTF_8;
        }
        /**
         * 保存文件
         */
        fun saveFile(name : String, data : ByteArray) : String?{
            try {
                val dir = File(Environment.getExternalStorageDirectory(), "download")
                if (!dir.exists()) dir.mkdirs()
                // 只取文件名部分，防止写到下载目录之外
                val file = File(dir, File(name).name)
                val charset = detectCharset(data)
                val text = String(data, charset)
                val utf8Bytes = text.toByteArray(Charsets.UTF_8)
                FileOutputStream(file).use { it.write(utf8Bytes) }
                return file.absolutePath
            } catch (e: Exception) {  Log.e("WebServer", "保存文件失败", e)}
            return null
        }

        @Throws(IOException::class)
        fun sendResponse( output : OutputStream,  status : String, contentType : String,  content : ByteArray) {
            var ct = contentType
            if (ct.startsWith("text/") && !ct.contains("charset")) ct += "; charset=utf-8"
            val response ="HTTP/1.1 $status\r\nContent-Type: $ct\r\nContent-Length: ${content.size}\r\nConnection: close\r\n\r\n"
            output.write(response.toByteArray(Charsets.UTF_8))
            output.write(content)
            output.flush()
        }
        /**
         * A plain forward byte search that returns the first match at or after startPos. An empty
         * target, a source shorter than the target, or no match gives -1. Searching "ab--Bc" for
         * "--B" from 0 returns 2.
         */
        fun indexOf(source : ByteArray, target : ByteArray, startPos : Int): Int {
            if (target.size == 0 || source.size < target.size) return -1
            val maxStart = source.size - target.size
            var i = startPos
            while (i <= maxStart) {
                var match = true
                for (j in target.indices) {
                    if (source[i + j] != target[j]) {
                        match = false
                        break
                    }
                }
                if (match) return i
                i++
            }
            return -1
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The flag is cleared before the socket is closed, so the exception this causes in accept
        // is not logged, and the loop's next check ends it.
        isRunning = false
        try { serverSocket?.close() } catch (e: Exception) {}
        serverSocket = null
    }
}
