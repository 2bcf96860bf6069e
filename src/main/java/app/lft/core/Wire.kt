/*
 * Wraps a stream pair so several threads can send FrameIO frames over one output without their
 * bytes interleaving.
 */
package app.lft.core

import java.io.DataInputStream
import java.io.OutputStream

class Wire(val input: DataInputStream, val output: OutputStream) {
  /**
   * Shared by all three send methods, so each frame is written whole before another starts.
   */
  private val writeLock = Any()
  fun send(type: Int, flags: Int = 0, msg: Map<String, Any?> = emptyMap()) = synchronized(writeLock) { FrameIO.writeJson(output, type, flags, msg) }
  fun sendRaw(type: Int, flags: Int, payload: ByteArray) = synchronized(writeLock) { FrameIO.write(output, type, flags, payload) }
  fun sendData(itemId: Long, offset: Long, buf: ByteArray, off: Int, len: Int) = synchronized(writeLock) {
    FrameIO.writeData(output, itemId, offset, buf, off, len); output.flush()
  }
}
