/*
 * Stand-in for the cluster server, which can't be had: the server side of one IHAP call, written
 * for the tests and the example.
 */
package com.peldato.stub;

import com.peldato.artes.ihap.ArtesRemoteException;
import com.peldato.artes.ihap.IhapFaultReply.FaultCode;
import com.peldato.artes.ihap.IhapReply;
import com.peldato.artes.ihap.serialize.IhapObjectReader;
import com.peldato.artes.ihap.serialize.IhapObjectWriter;
import com.peldato.artes.ihap.serialize.ProtocolType;
import com.peldato.util.logging.LogHandler;
import com.peldato.util.logging.LogLevel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Reads one IHAP call, invokes it on the service object and writes the reply in the call's
 * protocol type.
 */
public final class IhapCallHandler {

    private IhapCallHandler() {
    }

    /**
     * @return true for a success reply, false for a fault
     */
    public static boolean handle(final Object service, final InputStream requestBody, final int requestHeaderSize, final OutputStream replyBody) throws IOException {
        ProtocolType type = ProtocolType.BINARY_HASH;
        final Method method;
        final Object[] args;
        try {
            final IhapObjectReader reader = new IhapObjectReader(requestBody);
            type = reader.getProtocolType();
            final String name = reader.readString();
            final String[] types = new String[reader.readInt()];
            for (int i = 0; i < types.length; i++) {
                types[i] = reader.readString();
            }
            method = findMethod(service.getClass(), name, types);
            if (method == null) {
                final String message = "No method " + name + Arrays.toString(types) + " on " + service.getClass().getName();
                return reply(replyBody, type, FaultCode.NoSuchMethodException, message, new ArtesRemoteException(message));
            }
            args = new Object[types.length];
            for (int i = 0; i < args.length; i++) {
                args[i] = reader.readValue();
            }
            LogHandler.log("ARTES", LogLevel.DEBUG, "IHAP call " + name + " read, " + (requestHeaderSize + reader.getByteCount()) + " bytes");
        } catch (final Exception e) {
            return reply(replyBody, type, FaultCode.ProtocolException, "Unable to read the IHAP request: " + e, e);
        }
        try {
            return reply(replyBody, type, null, null, method.invoke(service, args));
        } catch (final InvocationTargetException e) {
            return reply(replyBody, type, FaultCode.ServiceException, String.valueOf(e.getTargetException()), e.getTargetException());
        } catch (final Exception e) {
            return reply(replyBody, type, FaultCode.ProtocolException, "Unable to invoke " + method + ": " + e, e);
        }
    }

    /**
     * A method of an interface the service's class or a superclass implements.
     */
    private static Method findMethod(final Class<?> serviceClass, final String name, final String[] types) {
        for (Class<?> c = serviceClass; c != null; c = c.getSuperclass()) {
            for (final Class<?> iface : c.getInterfaces()) {
                for (final Method m : iface.getMethods()) {
                    final Class<?>[] params = m.getParameterTypes();
                    boolean match = m.getName().equals(name) && params.length == types.length;
                    for (int i = 0; match && i < params.length; i++) {
                        match = params[i].getName().equals(types[i]);
                    }
                    if (match) {
                        m.setAccessible(true);
                        return m;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Writes a success (code null) or fault reply; a value that can't be written turns into a
     * service fault carrying an ArtesRemoteException.
     */
    private static boolean reply(final OutputStream replyBody, final ProtocolType type, final FaultCode code, final String message, final Object value) throws IOException {
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try {
            write(buffer, type, code, message, value);
        } catch (final IOException e) {
            buffer.reset();
            final String failure = "Unable to write the IHAP reply: " + e;
            write(buffer, type, FaultCode.ServiceException, failure, new ArtesRemoteException(failure));
            buffer.writeTo(replyBody);
            return false;
        }
        buffer.writeTo(replyBody);
        return code == null;
    }

    private static void write(final OutputStream out, final ProtocolType type, final FaultCode code, final String message, final Object value) throws IOException {
        final IhapObjectWriter writer = new IhapObjectWriter(out, type);
        if (code == null) {
            writer.writeByte(IhapReply.SUCCESS);
        } else {
            writer.writeByte(IhapReply.FAULT);
            writer.writeByte(code.ordinal());
            writer.writeValue(message);
        }
        writer.writeValue(value);
        writer.flush();
    }
}
