import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;

public class DecimalEscapeToChar extends VarArgFunction {
 static final LuaValue LIB_STRING = valueOf("string");
 static final LuaValue FORMAT = valueOf("format");
 static final LuaValue PERCENT_C = valueOf("%c");
 static final LuaValue TONUMBER = valueOf("tonumber");

 /**
  * This is a gsub callback whose capture holds the digits of an escape, so "\65" becomes "A". Only
  * the first argument is used.
  */
 public final Varargs onInvoke(Varargs args) {
   LuaValue match = args.arg(1); args = args.subargs(2);
   LuaValue format = env.get(LIB_STRING);
   format = format.get(FORMAT);
   LuaValue percentC = PERCENT_C;
   LuaValue tonumber = env.get(TONUMBER);
   LuaValue digits = match;
   Varargs code = tonumber.invoke(digits);
   // Every value from tonumber goes to format as the %c code.
   return tailcallOf(format, varargsOf(new LuaValue[]{ percentC }, code));
 }
}
