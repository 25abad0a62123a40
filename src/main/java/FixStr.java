import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.OneArgFunction;

public class FixStr extends OneArgFunction {
 static final LuaValue LIB_STRING = valueOf("string");
 static final LuaValue FIND = valueOf("find");
 static final LuaValue ESCAPED_QUOTE = valueOf("\\\"");
 static final LuaValue GSUB = valueOf("gsub");
 static final LuaValue QUOTE = valueOf("\"");
 static final LuaValue ESCAPED_BACKSLASH = valueOf("\\\\");
 // the decimal escape of a backslash, which the last step turns into one after every other escape
 static final LuaValue BACKSLASH = valueOf("\\092");
 static final LuaValue ESCAPED_BELL = valueOf("\\a");
 static final LuaValue BELL = valueOf("\u0007");
 static final LuaValue ESCAPED_BACKSPACE = valueOf("\\b");
 static final LuaValue BACKSPACE = valueOf("\b");
 static final LuaValue ESCAPED_FORMFEED = valueOf("\\f");
 static final LuaValue FORMFEED = valueOf("\f");
 static final LuaValue ESCAPED_NEWLINE = valueOf("\\n");
 static final LuaValue NEWLINE = valueOf("\n");
 static final LuaValue ESCAPED_CARRIAGE_RETURN = valueOf("\\r");
 static final LuaValue CARRIAGE_RETURN = valueOf("\r");
 static final LuaValue ESCAPED_TAB = valueOf("\\t");
 static final LuaValue TAB = valueOf("\t");
 static final LuaValue ESCAPED_VTAB = valueOf("\\v");
 static final LuaValue VTAB = valueOf("\u000b");
 // \0 that does not begin a longer decimal escape, and the character after it
 static final LuaValue ESCAPED_NUL = valueOf("\\0([^0-9])");
 static final LuaValue NUL = valueOf("\0%1");
 static final LuaValue DECIMAL_ESCAPE = valueOf("\\[0-9]+");
 static final LuaValue DECIMAL_ESCAPE_CAPTURE = valueOf("\\([0-9][0-9]?[0-9]?)");

 public final LuaValue call(LuaValue text) {
   LuaValue result = env.get(LIB_STRING);
   result = result.get(FIND);
   LuaValue subject = text, pattern = ESCAPED_QUOTE;
   result = result.call(subject, pattern);
   LuaValue replacement;
   if (result.toboolean()) {
     result = env.get(LIB_STRING);
     result = result.get(GSUB);
     subject = text; pattern = ESCAPED_QUOTE; replacement = QUOTE;
     result = result.call(subject, pattern, replacement);
     text = result;
   }
   result = env.get(LIB_STRING);
   result = result.get(FIND);
   subject = text; pattern = ESCAPED_BACKSLASH;
   result = result.call(subject, pattern);
   if (result.toboolean()) {
     result = env.get(LIB_STRING);
     result = result.get(GSUB);
     subject = text; pattern = ESCAPED_BACKSLASH; replacement = BACKSLASH;
     result = result.call(subject, pattern, replacement);
     text = result;
   }
   result = env.get(LIB_STRING);
   result = result.get(FIND);
   subject = text; pattern = ESCAPED_BELL;
   result = result.call(subject, pattern);
   if (result.toboolean()) {
     result = env.get(LIB_STRING);
     result = result.get(GSUB);
     subject = text; pattern = ESCAPED_BELL; replacement = BELL;
     result = result.call(subject, pattern, replacement);
     text = result;
   }
   result = env.get(LIB_STRING);
   result = result.get(FIND);
   subject = text; pattern = ESCAPED_BACKSPACE;
   result = result.call(subject, pattern);
   if (result.toboolean()) {
     result = env.get(LIB_STRING);
     result = result.get(GSUB);
     subject = text; pattern = ESCAPED_BACKSPACE; replacement = BACKSPACE;
     result = result.call(subject, pattern, replacement);
     text = result;
   }
   result = env.get(LIB_STRING);
   result = result.get(FIND);
   subject = text; pattern = ESCAPED_FORMFEED;
   result = result.call(subject, pattern);
   if (result.toboolean()) {
     result = env.get(LIB_STRING);
     result = result.get(GSUB);
     subject = text; pattern = ESCAPED_FORMFEED; replacement = FORMFEED;
     result = result.call(subject, pattern, replacement);
     text = result;
   }
   result = env.get(LIB_STRING);
   result = result.get(FIND);
   subject = text; pattern = ESCAPED_NEWLINE;
   result = result.call(subject, pattern);
   if (result.toboolean()) {
     result = env.get(LIB_STRING);
     result = result.get(GSUB);
     subject = text; pattern = ESCAPED_NEWLINE; replacement = NEWLINE;
     result = result.call(subject, pattern, replacement);
     text = result;
   }
   result = env.get(LIB_STRING);
   result = result.get(FIND);
   subject = text; pattern = ESCAPED_CARRIAGE_RETURN;
   result = result.call(subject, pattern);
   if (result.toboolean()) {
     result = env.get(LIB_STRING);
     result = result.get(GSUB);
     subject = text; pattern = ESCAPED_CARRIAGE_RETURN; replacement = CARRIAGE_RETURN;
     result = result.call(subject, pattern, replacement);
     text = result;
   }
   result = env.get(LIB_STRING);
   result = result.get(FIND);
   subject = text; pattern = ESCAPED_TAB;
   result = result.call(subject, pattern);
   if (result.toboolean()) {
     result = env.get(LIB_STRING);
     result = result.get(GSUB);
     subject = text; pattern = ESCAPED_TAB; replacement = TAB;
     result = result.call(subject, pattern, replacement);
     text = result;
   }
   result = env.get(LIB_STRING);
   result = result.get(FIND);
   subject = text; pattern = ESCAPED_VTAB;
   result = result.call(subject, pattern);
   if (result.toboolean()) {
     result = env.get(LIB_STRING);
     result = result.get(GSUB);
     subject = text; pattern = ESCAPED_VTAB; replacement = VTAB;
     result = result.call(subject, pattern, replacement);
     text = result;
   }
   result = env.get(LIB_STRING);
   result = result.get(FIND);
   subject = text; pattern = ESCAPED_NUL;
   result = result.call(subject, pattern);
   if (result.toboolean()) {
     result = env.get(LIB_STRING);
     result = result.get(GSUB);
     subject = text; pattern = ESCAPED_NUL; replacement = NUL;
     result = result.call(subject, pattern, replacement);
     text = result;
   }
   result = env.get(LIB_STRING);
   result = result.get(FIND);
   subject = text; pattern = DECIMAL_ESCAPE;
   result = result.call(subject, pattern);
   if (result.toboolean()) {
     result = env.get(LIB_STRING);
     result = result.get(GSUB);
     // replaces each decimal escape, of up to three digits as in Lua, with the character of that code
     subject = text; pattern = DECIMAL_ESCAPE_CAPTURE; replacement = new DecimalEscapeToChar();
     replacement.setfenv(env);
     result = result.call(subject, pattern, replacement);
     text = result;
   }
   return text;
 }
}
