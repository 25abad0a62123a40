/*
 * Splits a number into SIZE_T digits in base max_int(), least significant digit first, after
 * flooring the number.
 */
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.OneArgFunction;

public class GenLen extends OneArgFunction {
 static final LuaValue MATH = valueOf("math");
 static final LuaValue FLOOR = valueOf("floor");
 static final LuaValue ZERO = valueOf(0);
 static final LuaValue ONE = valueOf(1);
 static final LuaValue CONFIG = valueOf("config");
 static final LuaValue SIZE_T = valueOf("SIZE_T");
 static final LuaValue MAX_INT = valueOf("max_int");

 public final LuaValue call(LuaValue number) {
   LuaValue bytes = tableOf(0, 0);
   number = env.get(MATH).get(FLOOR).call(number);
   // A negative input gives an empty table.
   if (!ZERO.lteq_b(number)) return bytes;
   LuaValue i = ONE, limit = env.get(CONFIG).get(SIZE_T), step = ONE;
   i = i.sub(step);
   while (true) {
     i = i.add(step);
     if (!i.testfor_b(limit, step)) break;
     // For example, if max_int() returned 256 and SIZE_T were 4, 300 would give {44, 1, 0, 0}.
     bytes.set(i, number.mod(env.get(MAX_INT).call()));
     number = env.get(MATH).get(FLOOR).call(number.div(env.get(MAX_INT).call()));
   }
   return bytes;
 }
}
