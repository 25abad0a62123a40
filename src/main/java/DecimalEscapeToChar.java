/*
 * Used as a gsub replacement: it converts the captured digits with tonumber and tail-calls
 * string.format("%c", code), so a capture of "65" becomes the single character with code 65.
 */
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;

public class DecimalEscapeToChar extends VarArgFunction {
 static final LuaValue LIB_STRING = valueOf("string");
 static final LuaValue FORMAT = valueOf("format");
 static final LuaValue PERCENT_C = valueOf("%c");
 static final LuaValue TONUMBER = valueOf("tonumber");

 public final Varargs onInvoke(Varargs args) {
   LuaValue digits = args.arg(1);
   Varargs code = env.get(TONUMBER).invoke(digits);
   return tailcallOf(env.get(LIB_STRING).get(FORMAT), varargsOf(new LuaValue[]{ PERCENT_C }, code));
 }
}
