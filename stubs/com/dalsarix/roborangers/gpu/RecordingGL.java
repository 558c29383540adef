/*
 * Stand-in for the GPU: no GL surface comes up under Robolectric, so tests and runs hand this
 * GL10/GL11 object to the renderer's surface and draw callbacks, as the GL thread would. It records
 * each call with its arguments, hands out texture and buffer names never given before, knows which
 * are live, and reports no errors.
 */
package com.dalsarix.roborangers.gpu;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.microedition.khronos.opengles.GL11;

public class RecordingGL implements InvocationHandler {

    /** One call: the GL method's name and the arguments it was given. */
    public static class Call {
        public final String name;
        public final Object[] args;

        Call(String name, Object[] args) {
            this.name = name;
            this.args = args;
        }

        /** For example glTranslatef(1.5, -0.25, 0.0). */
        @Override
        public String toString() {
            String list = Arrays.deepToString(args);
            return name + "(" + list.substring(1, list.length() - 1) + ")";
        }
    }

    public final GL11 gl = (GL11) Proxy.newProxyInstance(GL11.class.getClassLoader(),
        new Class<?>[] {GL11.class}, this);
    public final List<Call> calls = new ArrayList<Call>();

    private final Set<Integer> textures = new HashSet<Integer>();
    private final Set<Integer> buffers = new HashSet<Integer>();
    private static int lastName = 0;

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        String name = method.getName();
        Object[] given = args == null ? new Object[0] : args;
        calls.add(new Call(name, given));

        if (name.equals("glGenTextures") || name.equals("glGenBuffers")) {
            int[] names = (int[]) given[1];
            for (int i = 0; i < (Integer) given[0]; i++) {
                names[(Integer) given[2] + i] = ++lastName;
                live(name).add(lastName);
            }
        } else if (name.equals("glDeleteTextures") || name.equals("glDeleteBuffers")) {
            int[] names = (int[]) given[1];
            for (int i = 0; i < (Integer) given[0]; i++) {
                live(name).remove(names[(Integer) given[2] + i]);
            }
        } else if (name.equals("glIsTexture") || name.equals("glIsBuffer")) {
            return live(name).contains(given[0]);
        }
        // Every other int-returning call, glGetError included, gives 0 here, so no GL error is
        // ever reported, unlike a real GL; glGetString gives null.
        return method.getReturnType() == int.class ? (Object) 0 : null;
    }

    private Set<Integer> live(String method) {
        return method.endsWith("Textures") || method.endsWith("Texture") ? textures : buffers;
    }
}
