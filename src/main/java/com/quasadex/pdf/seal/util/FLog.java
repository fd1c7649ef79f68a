/*
 * Static logging helpers that tag messages with the caller's file name and line, plus a compact
 * dump of the current call stack.
 */
package com.quasadex.pdf.seal.util;

import android.util.Log;

public final class FLog {
	private static String logTag = "QUASADEX_PDF";
	
	private static boolean isLogEnabled = true;	// 记录日志标识
	
	/**
	 * Index 5 counts past the stack-walking frames, this helper, getFormatLogString and i, d or e,
	 * so it names their caller only when reached through that chain.
	 */
	private static StackTraceElement getCurrentStackTraceElement(){
		return Thread.currentThread().getStackTrace()[5];
	}

	
	private static String getFormatLogString(String format, Object...args){
		
		String msg = String.format(format, args);
		StackTraceElement stack = getCurrentStackTraceElement();
		msg = String.format("%s(%s:%d)", msg, stack.getFileName(), stack.getLineNumber());
		
		return msg;
	}

	public static void traceStack(){
		if(isLogEnabled)
			traceStack(logTag, Log.ERROR);
	}
	
	/**
	 * Prints frame 4, then every deeper frame joined by "->", writing a file name only when it
	 * changes; frames Foo.java a:10 then Foo.java b:20 give "Foo.a:10->.b:20->".
	 */
	public static void traceStack(String tag, int priority) {
		if(isLogEnabled){
			StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
			Log.println(priority, tag, stackTrace[4].toString());
			
			StringBuilder sb = new StringBuilder();
			String prevClass = null;
			for (int i = 5; i < stackTrace.length; i++) {
				String className = stackTrace[i].getFileName();
				int idx = className.indexOf(".java");
				if (idx >= 0){
					className = className.substring(0, idx);
				}
				
				if(prevClass == null || !prevClass.equals(className))
					sb.append(className);
				prevClass = className;
				sb.append(".");
				sb.append(stackTrace[i].getMethodName());
				sb.append(":");
				sb.append(stackTrace[i].getLineNumber());
				sb.append("->");
			}

			Log.println(priority, tag, sb.toString());
		}
	}


	/**
	 * Unlike traceStack, i, d and e log regardless of isLogEnabled.
	 */
	public static void i(String format, Object... args){
		String msg = getFormatLogString(format, args);
		Log.i(logTag, msg);
	}
	
	public static void d(String format, Object... args){

		String msg = getFormatLogString(format, args);
		Log.d(logTag, msg);
	}

	public static void e(String format, Object... args){
		String msg = getFormatLogString(format, args);
		Log.e(logTag, msg);
	}

	public static void exception(String format, Object... args){
		String msg = String.format(format, args);
		// Index 3 here matches index 5 in getFormatLogString, since this method formats inline and
		// sits two frames shallower.
		StackTraceElement stack = Thread.currentThread().getStackTrace()[3];
		msg = String.format("%s(%s:%d)", msg, stack.getFileName(), stack.getLineNumber());
		Log.e(logTag, msg);
	}

}
