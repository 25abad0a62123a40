/*
 * Returns the constant 256, the number of values one byte can hold.
 */
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.ZeroArgFunction;

public class MaxInt extends ZeroArgFunction {
    static final LuaValue VALUE = LuaValue.valueOf(256);

    @Override
    public final LuaValue call() {
        return VALUE;
    }
}
