/*
 * Stand-in for the OpenGL ES 1.1 device, which Robolectric does not have: a GL11 and
 * GL11ExtensionPack whose glGen* calls hand out fresh names, whose glGetError answers 0 and
 * which records every call, so that a run can tell what a frame drew. It draws nothing.
 */
package telteVo.STLView2;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11ExtensionPack;

public class GLStandIn implements InvocationHandler {

	public final GL11 gl = (GL11) Proxy.newProxyInstance(GL11.class.getClassLoader(),
			new Class<?>[] { GL11.class, GL11ExtensionPack.class }, this);

	private final List<String> names = new ArrayList<String>();
	private final List<Object[]> arguments = new ArrayList<Object[]>();
	private int nextName = 1;

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) {
		if (method.getName().startsWith("glGen") && args.length == 3 && args[1] instanceof int[]) {
			for (int i = 0; i < (Integer) args[0]; i++) {
				((int[]) args[1])[(Integer) args[2] + i] = nextName++;
			}
		}
		names.add(method.getName());
		arguments.add(args == null ? new Object[0] : args);
		Class<?> type = method.getReturnType();
		if (type == boolean.class) return false;
		if (type == int.class) return 0;
		return null;
	}

	/** The arguments of each recorded call of that name, in order. */
	public List<Object[]> calls(String name) {
		List<Object[]> found = new ArrayList<Object[]>();
		for (int i = 0; i < names.size(); i++) {
			if (names.get(i).equals(name)) found.add(arguments.get(i));
		}
		return found;
	}

	/** Triangles drawn through glDrawElements, as the meshes draw them. */
	public int meshTriangles() {
		int count = 0;
		for (Object[] args : calls("glDrawElements")) {
			if ((Integer) args[0] == GL11.GL_TRIANGLES) count += (Integer) args[1] / 3;
		}
		return count;
	}
}
