/*
 * Splits x into a carry and its low byte: it returns floor(x/256) first, then string.char of
 * floor(x) mod 256. For 300 it returns 1 and the character with code 44.
 */
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;

public class GetByte extends VarArgFunction {
 static final LuaValue MATH = valueOf("math");
 static final LuaValue FLOOR = valueOf("floor");
 static final LuaValue RADIX = valueOf(256);
 static final LuaValue STRING = valueOf("string");
 static final LuaValue CHAR = valueOf("char");

 public final Varargs onInvoke(Varargs args) {
   LuaValue x = args.arg(1);
   LuaValue high = env.get(MATH).get(FLOOR).call(x.div(RADIX));
   LuaValue code = env.get(MATH).get(FLOOR).call(x).mod(RADIX);
   Varargs low = env.get(STRING).get(CHAR).invoke(code);
   return varargsOf(new LuaValue[]{ high }, low);
 }
}
