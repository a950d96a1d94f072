/*
 * Decodes inbound messages, passing each one on unchanged unless it is a buffer whose text, read
 * in the configured charset and trimmed, is exactly the policy-file request; that buffer is
 * replaced by the trimmed string so a later handler can answer it.
 */
package fenlevex.service.websocket.impl;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageDecoder;
import io.netty.util.ReferenceCountUtil;

import java.nio.charset.Charset;
import java.util.List;

public class FlexDecoder extends MessageToMessageDecoder {

    private final Charset charset;

    /**
     * Creates a new instance with the current system character set.
     */
    public FlexDecoder() {
        this(Charset.defaultCharset());
    }

    /**
     * Creates a new instance with the specified character set.
     */
    public FlexDecoder(Charset charset) {
        if (charset == null) {
            throw new NullPointerException("charset");
        }
        this.charset = charset;
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, Object msg, List out) throws Exception {
        if (!(msg instanceof ByteBuf)) {
            // The base decoder releases its input after decode returns, so anything forwarded
            // as-is is retained first to keep its reference count balanced.
            out.add(ReferenceCountUtil.retain(msg));
            return;
        }

        String txt = ((ByteBuf)msg).toString(charset).trim();
        if (!"<policy-file-request/>".equals(txt)) {
            out.add(ReferenceCountUtil.retain(msg));
            return;
        }

        // Only the string goes on here, so the matched buffer is released by the base decoder.
        out.add(txt);
    }
}
