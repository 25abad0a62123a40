import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;

public class GenIABx extends VarArgFunction {
    static final LuaValue GEN_IABC = LuaString.valueOf("gen_iABC");
    static final LuaValue MATH = LuaString.valueOf("math");
    static final LuaValue FLOOR = LuaString.valueOf("floor");
    static final LuaValue CONFIG = LuaString.valueOf("config");
    static final LuaValue MASK_C = LuaString.valueOf("MASK_C");

    @Override
    public final Varargs onInvoke(Varargs args) {
        LuaValue op = args.arg(1);
        LuaValue a = args.arg(2);
        LuaValue bx = args.arg(3);

        // bx is split by MASK_C into a quotient and a remainder, passed as the last two fields.
        // With MASK_C 512, bx 1030 gives 2 and 6.
        return LuaValue.tailcallOf(env.get(GEN_IABC), LuaValue.varargsOf(new LuaValue[]{op, a, env.get(MATH).get(FLOOR).call(bx.div(env.get(CONFIG).get(MASK_C))), bx.mod(env.get(CONFIG).get(MASK_C))}));
    }
}
