/*
 * Streams a byte array to a non-blocking servlet output in 2048-byte chunks, and completes the
 * async context after the last chunk or on an error.
 */
package jetbrains.youtrack.webapp.servlets

import java.util.concurrent.atomic.AtomicInteger

import javax.servlet.AsyncContext
import javax.servlet.ServletOutputStream
import javax.servlet.WriteListener

import kotlin.math.min

class AsyncByteWriteListener(private val async: AsyncContext, private val out: ServletOutputStream, private val bytes: ByteArray, val length: Int = bytes.size) : WriteListener {

  private val index = AtomicInteger(0)

  val DEFAULT_BUFFER_SIZE = 2048

  override fun onWritePossible() {
    while (out.isReady) {
      // Example: with length 5000 the writes are 2048, 2048 and then 904 bytes, and the next
      // claimed index, 6144, completes the request.
      val i = index.getAndAdd(DEFAULT_BUFFER_SIZE)
      if (i >= length) {
        async.complete()
        return
      }
      out.write(bytes, i, min(DEFAULT_BUFFER_SIZE, length - i))

    }
  }

  override fun onError(t: Throwable) {
    async.complete()
  }
}
