/*
 * Decodes a reply payload into a request's result; the ClientSSL parsers read fields in order with
 * relative ByteBuffer gets, which are big-endian by default.
 */
package de.evvinix.gemo.API;

import java.nio.ByteBuffer;

interface PromiseRunner<T> {
  T run(ByteBuffer arg) throws Exception;
}
