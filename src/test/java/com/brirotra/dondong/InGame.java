/*
 * Runs each intercepted JUnit method again, inside the game's class loader. It skips JUnit's own
 * call and maps the method onto the same-named class loaded through the loader that
 * MixinBoot.start returns, then invokes that method. Instance methods go to a twin object, built
 * once per JUnit instance and kept in TWINS, so the before-each, test and after-each calls on one
 * instance share one twin. Static lifecycle methods get no target. The thread's context loader is
 * the game loader only while the call runs.
 */
package com.brirotra.dondong;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.junit.jupiter.api.extension.InvocationInterceptor;
import org.junit.jupiter.api.extension.ReflectiveInvocationContext;
import standin.mixin.MixinBoot;

/**
 * Runs every test inside the game's class loader, as the launcher's main runs there: the test class is
 * loaded again by that loader (with TestGame and the game and mod classes it reaches, Mixin applied) and
 * each test and lifecycle method is called on that copy instead. Registered for all tests through
 * META-INF/services and junit-platform.properties.
 */
public final class InGame implements InvocationInterceptor {
    /** The copy inside the game's class loader of each test instance JUnit made. */
    private static final Map<Object, Object> TWINS = Collections.synchronizedMap(new IdentityHashMap<>());

    @Override
    public void interceptBeforeAllMethod(Invocation<Void> invocation, ReflectiveInvocationContext<Method> ctx, ExtensionContext ext) throws Throwable {
        runInGame(invocation, ctx);
    }

    @Override
    public void interceptBeforeEachMethod(Invocation<Void> invocation, ReflectiveInvocationContext<Method> ctx, ExtensionContext ext) throws Throwable {
        runInGame(invocation, ctx);
    }

    @Override
    public void interceptTestMethod(Invocation<Void> invocation, ReflectiveInvocationContext<Method> ctx, ExtensionContext ext) throws Throwable {
        runInGame(invocation, ctx);
    }

    @Override
    public void interceptTestTemplateMethod(Invocation<Void> invocation, ReflectiveInvocationContext<Method> ctx, ExtensionContext ext) throws Throwable {
        runInGame(invocation, ctx);
    }

    @Override
    public void interceptAfterEachMethod(Invocation<Void> invocation, ReflectiveInvocationContext<Method> ctx, ExtensionContext ext) throws Throwable {
        runInGame(invocation, ctx);
    }

    @Override
    public void interceptAfterAllMethod(Invocation<Void> invocation, ReflectiveInvocationContext<Method> ctx, ExtensionContext ext) throws Throwable {
        runInGame(invocation, ctx);
    }

    private static void runInGame(Invocation<Void> invocation, ReflectiveInvocationContext<Method> ctx) throws Throwable {
        // Skipping means the copy loaded by JUnit's own loader never runs; only the twin invoked
        // below does.
        invocation.skip();
        ClassLoader game = MixinBoot.start();
        Method m = ctx.getExecutable();
        Class<?>[] params = m.getParameterTypes();
        for (int i = 0; i < params.length; i++) {
            // A Class from the test loader is a different type from the same-named one in the game
            // loader, so non-primitive parameter types are looked up again by name. Primitives
            // belong to no loader and stay as they are. getParameterTypes returns a fresh array,
            // so overwriting its entries changes nothing on the Method.
            if (!params[i].isPrimitive()) params[i] = Class.forName(params[i].getName(), false, game);
        }
        Method twin = Class.forName(m.getDeclaringClass().getName(), true, game).getDeclaredMethod(m.getName(), params);
        twin.setAccessible(true);
        // Static before-all and after-all methods have no target, so they are invoked with null.
        Object target = ctx.getTarget().isPresent() ? twinOf(ctx.getTarget().get(), game) : null;
        Thread thread = Thread.currentThread();
        ClassLoader before = thread.getContextClassLoader();
        thread.setContextClassLoader(game);
        try {
            twin.invoke(target, ctx.getArguments().toArray());
        } catch (InvocationTargetException e) {
            // Unwraps the reflection wrapper so JUnit reports the test's own assertion failure or
            // exception.
            throw e.getCause();
        } finally {
            thread.setContextClassLoader(before);
        }
    }

    private static Object twinOf(Object instance, ClassLoader game) throws ReflectiveOperationException {
        // Looked up by identity, so two distinct JUnit instances never share a twin; the test
        // class needs a no-argument constructor.
        Object twin = TWINS.get(instance);
        if (twin == null) {
            var ctor = Class.forName(instance.getClass().getName(), true, game).getDeclaredConstructor();
            ctor.setAccessible(true);
            twin = ctor.newInstance();
            TWINS.put(instance, twin);
        }
        return twin;
    }
}
