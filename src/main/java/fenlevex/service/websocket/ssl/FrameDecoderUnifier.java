package fenlevex.service.websocket.ssl;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Feeds each inbound buffer to one inner decoder at a time, taking them in the order they were
 * added, and moves to the next once its identifier reports a last frame.
 */
public class FrameDecoderUnifier extends ByteToMessageDecoder {
  private final Method frameDecoderDecodeMethod;

  volatile boolean skip = false;
  LastFrameEventHandler eventHandler;
  LinkedList<Entry> entries;
  Entry entry = null;

  public FrameDecoderUnifier(LastFrameEventHandler eventHandler) {
    this.eventHandler = eventHandler;
    entries = new LinkedList<>();
    try {
      // Looked up once here so every decode call reuses the same reflective handle to the inner
      // decoder's protected three-argument decode.
      frameDecoderDecodeMethod =
          ByteToMessageDecoder.class.getDeclaredMethod(
              "decode", ChannelHandlerContext.class, ByteBuf.class, List.class);
      frameDecoderDecodeMethod.setAccessible(true);
    } catch (NoSuchMethodException ex) {
      throw new RuntimeException(ex);
    } catch (SecurityException ex) {
      throw new RuntimeException(ex);
    }
  }

  public void addLast(ByteToMessageDecoder decoder, LastFrameIdentifier identifier) {
    entries.addLast(new Entry(decoder, identifier));
  }

  private Object callDecode(
      ByteToMessageDecoder decoder, ChannelHandlerContext ctx, ByteBuf buffer) throws Exception {
    // A frame decoder adds at most one frame per call; none means it needs more bytes.
    List<Object> frames = new ArrayList<>(1);
    frameDecoderDecodeMethod.invoke(decoder, ctx, buffer, frames);
    return frames.isEmpty() ? null : frames.get(0);
  }

  @Override
  protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
    // The next registered decoder is taken off the list, so after a last frame the one added after
    // it is picked.
    if (entry == null && !entries.isEmpty()) {
      entry = entries.removeFirst();
    }

    if (entry == null) {
      out.add(in.readRetainedSlice(in.readableBytes()));
      return;
    }

    Object obj = callDecode(entry.getDecoder(), ctx, in);

    // A null result means the inner decoder needs more bytes, so it is never tested as a last
    // frame.
    if (obj != null && entry.getIdentifier().isLastFrame(obj)) {
      eventHandler.lastObjectDecoded(entry.getDecoder(), obj);
      // Clearing the entry makes the next call select the next entry in the list.
      entry = null;
    }

    if (obj != null) out.add(obj);
  }

  private class Entry {
    ByteToMessageDecoder decoder;

    LastFrameIdentifier identifier;

    public Entry(ByteToMessageDecoder decoder, LastFrameIdentifier identifier) {
      this.decoder = decoder;
      this.identifier = identifier;
    }

    public ByteToMessageDecoder getDecoder() {
      return decoder;
    }

    public LastFrameIdentifier getIdentifier() {
      return identifier;
    }
  }

  /**
   * Decides from a decoded frame whether the current decoder has finished its part of the stream.
   */
  public static interface LastFrameIdentifier {
    public boolean isLastFrame(Object frame);
  }

  public static interface LastFrameEventHandler {
    public void lastObjectDecoded(ByteToMessageDecoder decoder, Object frame);
  }
}
