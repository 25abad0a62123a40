import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;

public class GetByte extends VarArgFunction {
 static final LuaValue MATH = valueOf("math");
 static final LuaValue FLOOR = valueOf("floor");
 static final LuaValue RADIX = valueOf(256);
 static final LuaValue STRING = valueOf("string");
 static final LuaValue CHAR = valueOf("char");

 /**
  * Returns floor(x / 256) and a one-character string of floor(x) mod 256. An x of 300 gives 1 and
  * the character with code 44.
  */
 public final Varargs onInvoke(Varargs args) {
   LuaValue x = args.arg(1); args = args.subargs(2);
   LuaValue high = env.get(MATH);
   high = high.get(FLOOR);
   LuaValue quotient = x.div(RADIX);
   high = high.call(quotient);
   LuaValue charFn = env.get(STRING);
   charFn = charFn.get(CHAR);
   LuaValue floorFn = env.get(MATH);
   floorFn = floorFn.get(FLOOR);
   LuaValue operand = x;
   floorFn = floorFn.call(operand);
   // Lua modulo keeps the code within 0 to 255 even for negative x.
   floorFn = floorFn.mod(RADIX);
   Varargs low = charFn.invoke(floorFn);
   return varargsOf(new LuaValue[]{ high }, low);
 }
}
