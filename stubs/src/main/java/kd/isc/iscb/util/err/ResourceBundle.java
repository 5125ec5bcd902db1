// Stand-in for the integration utility library: error templates that build unchecked exceptions.
package kd.isc.iscb.util.err;

import java.util.Arrays;

import kd.isc.iscb.util.except.IscBizException;

public interface ResourceBundle {

    /** Base of a template: the message object is plain text or a multilingual bridge offering loadKDString(). */
    abstract class Template {
        private final Object message;
        private final Class<?> owner;

        protected Template(Object message, Class<?> owner) {
            this.message = message;
            this.owner = owner;
        }

        public Class<?> getOwner() {
            return owner;
        }

        public String getTemplate() {
            if (message == null) {
                return "";
            }
            try {
                return String.valueOf(message.getClass().getMethod("loadKDString").invoke(message));
            } catch (Exception e) {
                return message.toString();
            }
        }

        protected String format(Object... args) {
            Object[] a = Arrays.copyOf(args, Math.max(args.length, 9));
            for (int i = args.length; i < a.length; i++) {
                a[i] = "";
            }
            return String.format(getTemplate(), a);
        }

        protected static String messageOf(Throwable t) {
            return t == null ? "" : t.getMessage() != null ? t.getMessage() : t.toString();
        }
    }

    /** Wraps a cause: %1$s is the cause's message. */
    class X extends Template {
        public X(Object message, Class<?> owner) {
            super(message, owner);
        }

        public IscBizException wrap(Throwable cause) {
            return new IscBizException(format(messageOf(cause)), cause);
        }
    }

    /** A cause plus arguments: %1$s.. are the arguments, the cause's message follows them. */
    class E extends Template {
        public E(Object message, Class<?> owner) {
            super(message, owner);
        }

        public IscBizException create(Throwable cause, String... args) {
            Object[] a = Arrays.copyOf(args, args.length + 1);
            a[args.length] = messageOf(cause);
            return new IscBizException(format(a), cause);
        }
    }

    /** Arguments only. */
    class C extends Template {
        public C(Object message, Class<?> owner) {
            super(message, owner);
        }

        public IscBizException create(String... args) {
            return new IscBizException(format((Object[]) args));
        }
    }
}
