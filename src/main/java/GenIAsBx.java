/*
 * Encodes an iAsBx instruction by adding config.MAXARG_sBx to the signed operand, then passing op,
 * a and that sum to the environment's gen_iABx.
 */
import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;

public class GenIAsBx extends VarArgFunction {
    static final LuaValue GEN_IABX = LuaString.valueOf("gen_iABx");
    static final LuaValue CONFIG = LuaString.valueOf("config");
    static final LuaValue MAXARG_SBX = LuaString.valueOf("MAXARG_sBx");

    @Override
    public final Varargs onInvoke(Varargs args) {
        LuaValue op = args.arg(1);
        LuaValue a = args.arg(2);
        LuaValue sbx = args.arg(3);

        // If MAXARG_sBx were 100, an sbx of -3 would be passed as 97; the tail call returns
        // gen_iABx's result.
        return LuaValue.tailcallOf(env.get(GEN_IABX), LuaValue.varargsOf(op, a, sbx.add(env.get(CONFIG).get(MAXARG_SBX))));
    }
}
