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

 /**
  * Splits floor(number) into SIZE_T digits in base max_int(), lowest digit first. With base 256
  * and SIZE_T 4, 300 gives {44, 1, 0, 0}.
  */
 public final LuaValue call(LuaValue number) {
   LuaValue bytes = tableOf(0, 0);
   LuaValue floorFn = env.get(MATH);
   floorFn = floorFn.get(FLOOR);
   LuaValue operand = number;
   floorFn = floorFn.call(operand);
   number = floorFn;
   // A negative input returns an empty table, not SIZE_T zero digits.
   if (!ZERO.lteq_b(number)) return bytes;
   floorFn = ONE;
   operand = env.get(CONFIG); operand = operand.get(SIZE_T);
   LuaValue step = ONE;
   floorFn = floorFn.sub(step);
   while (true) {
     LuaValue value = floorFn.add(step); floorFn = value; LuaValue i = value;
     // Digits above SIZE_T are dropped without any error.
     if (!value.testfor_b(operand, step)) break;
     LuaValue maxInt = env.get(MAX_INT);
     maxInt = maxInt.call();
     maxInt = number.mod(maxInt);
     bytes.set(i, maxInt);
     maxInt = env.get(MATH);
     maxInt = maxInt.get(FLOOR);
     LuaValue quotientMax = env.get(MAX_INT);
     quotientMax = quotientMax.call();
     quotientMax = number.div(quotientMax);
     maxInt = maxInt.call(quotientMax);
     number = maxInt;
   }
   return bytes;
 }
}
