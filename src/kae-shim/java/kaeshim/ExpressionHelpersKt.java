/*
 * Static methods with the names and parameter lists of the Kotlin IR builder helpers in
 * org.jetbrains.kotlin.ir.builders.ExpressionHelpersKt, each returning what the same-named helper
 * there returns. The six plain helpers call their counterpart directly with the same arguments.
 * The four $default ones are Kotlin's entry points for calls that leave arguments out. They go
 * through call, which finds the target by name and exact parameter list and invokes it statically.
 * Only irTemporary$default changes its arguments on the way; the other three pass the caller's
 * mask and marker as they come.
 */
package kaeshim;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import org.jetbrains.kotlin.ir.builders.IrBuilderWithScope;
import org.jetbrains.kotlin.ir.builders.IrStatementsBuilder;
import org.jetbrains.kotlin.ir.declarations.IrDeclarationOrigin;
import org.jetbrains.kotlin.ir.declarations.IrField;
import org.jetbrains.kotlin.ir.declarations.IrFunction;
import org.jetbrains.kotlin.ir.declarations.IrValueDeclaration;
import org.jetbrains.kotlin.ir.declarations.IrVariable;
import org.jetbrains.kotlin.ir.expressions.IrCall;
import org.jetbrains.kotlin.ir.expressions.IrExpression;
import org.jetbrains.kotlin.ir.expressions.IrFunctionAccessExpression;
import org.jetbrains.kotlin.ir.expressions.IrMemberAccessExpression;
import org.jetbrains.kotlin.ir.expressions.IrStatementOrigin;
import org.jetbrains.kotlin.ir.expressions.impl.IrConstImpl;
import org.jetbrains.kotlin.ir.expressions.impl.IrGetValueImpl;
import org.jetbrains.kotlin.ir.expressions.impl.IrIfThenElseImpl;
import org.jetbrains.kotlin.ir.expressions.impl.IrReturnImpl;
import org.jetbrains.kotlin.ir.expressions.impl.IrSetFieldImpl;
import org.jetbrains.kotlin.ir.symbols.IrSimpleFunctionSymbol;
import org.jetbrains.kotlin.ir.types.IrType;

/** Build-time shim: the Kotlin 1.7.22 android-extensions plugin calls ExpressionHelpersKt of the
 *  1.7 compiler; the pom relocates those calls here. irTemporary gained an origin parameter in 1.9
 *  (mask bit 16); every other helper is handed on unchanged. */
public final class ExpressionHelpersKt {
    /**
     * The class that holds the real helpers. It shares this class's simple name, so it is written
     * fully qualified here and at each direct call below.
     */
    private static final Class<?> REAL = org.jetbrains.kotlin.ir.builders.ExpressionHelpersKt.class;

    private ExpressionHelpersKt() {}

    /**
     * Looks the method up on every call with getMethod, which needs a public method whose
     * parameter types match types exactly, so a mismatch surfaces here as an
     * IllegalStateException. A RuntimeException thrown inside the target is rethrown as itself, so
     * callers see the helper's own failure. Any other cause, checked exception or Error, is
     * wrapped in IllegalStateException, and so are lookup and access failures.
     */
    private static Object call(String name, Class<?>[] types, Object... args) {
        try {
            Method method = REAL.getMethod(name, types);
            return method.invoke(null, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            throw new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The target takes one more parameter, an IrDeclarationOrigin after isMutable. Null fills that
     * slot and bit 16 is set in the mask, which tells the target to use its own default origin, so
     * the null is never read. For example, a caller mask of 6 (nameHint and irType defaulted)
     * reaches the target as 22.
     */
    public static IrVariable irTemporary$default(IrStatementsBuilder<?> b, IrExpression value, String nameHint,
                                                 IrType irType, boolean isMutable, int mask, Object marker) {
        return (IrVariable) call("irTemporary$default", new Class<?>[]{IrStatementsBuilder.class, IrExpression.class,
                String.class, IrType.class, boolean.class, IrDeclarationOrigin.class, int.class, Object.class},
                b, value, nameHint, irType, isMutable, null, mask | 16, marker);
    }

    /**
     * The parameter list matches the target's, so the mask bits mean the same on both sides and
     * are passed unchanged.
     */
    public static IrCall irCall$default(IrBuilderWithScope b, IrSimpleFunctionSymbol s, IrType t, int a, int c,
                                        IrStatementOrigin o, int mask, Object marker) {
        return (IrCall) call("irCall$default", new Class<?>[]{IrBuilderWithScope.class, IrSimpleFunctionSymbol.class,
                IrType.class, int.class, int.class, IrStatementOrigin.class, int.class, Object.class}, b, s, t, a, c, o, mask, marker);
    }

    public static IrMemberAccessExpression<?> irCallOp$default(IrBuilderWithScope b, IrSimpleFunctionSymbol s, IrType t,
            IrExpression d, IrExpression v, IrStatementOrigin o, int mask, Object marker) {
        return (IrMemberAccessExpression<?>) call("irCallOp$default", new Class<?>[]{IrBuilderWithScope.class,
                IrSimpleFunctionSymbol.class, IrType.class, IrExpression.class, IrExpression.class, IrStatementOrigin.class,
                int.class, Object.class}, b, s, t, d, v, o, mask, marker);
    }

    public static IrSetFieldImpl irSetField$default(IrBuilderWithScope b, IrExpression r, IrField f, IrExpression v,
                                                    IrStatementOrigin o, int mask, Object marker) {
        return (IrSetFieldImpl) call("irSetField$default", new Class<?>[]{IrBuilderWithScope.class, IrExpression.class,
                IrField.class, IrExpression.class, IrStatementOrigin.class, int.class, Object.class}, b, r, f, v, o, mask, marker);
    }

    public static IrFunctionAccessExpression irCall(IrBuilderWithScope b, IrFunction f) {
        return org.jetbrains.kotlin.ir.builders.ExpressionHelpersKt.irCall(b, f);
    }

    public static IrCall irCall(IrBuilderWithScope b, IrSimpleFunctionSymbol s) {
        return org.jetbrains.kotlin.ir.builders.ExpressionHelpersKt.irCall(b, s);
    }

    public static IrGetValueImpl irGet(IrBuilderWithScope b, IrValueDeclaration v) {
        return org.jetbrains.kotlin.ir.builders.ExpressionHelpersKt.irGet(b, v);
    }

    public static IrIfThenElseImpl irIfNull(IrBuilderWithScope b, IrType t, IrExpression s, IrExpression n, IrExpression e) {
        return org.jetbrains.kotlin.ir.builders.ExpressionHelpersKt.irIfNull(b, t, s, n, e);
    }

    public static IrConstImpl irNull(IrBuilderWithScope b) {
        return org.jetbrains.kotlin.ir.builders.ExpressionHelpersKt.irNull(b);
    }

    public static IrReturnImpl irReturn(IrBuilderWithScope b, IrExpression v) {
        return org.jetbrains.kotlin.ir.builders.ExpressionHelpersKt.irReturn(b, v);
    }
}
