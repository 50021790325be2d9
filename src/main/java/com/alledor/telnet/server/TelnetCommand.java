package com.alledor.telnet.server;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a static method (TelnetServer, TelnetClient, args...) as a telnet command.
 * help and usage are shown by the built-in help command.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface TelnetCommand
{
	/**
	 * The word typed at the prompt. If two methods use the same word, the one registered last
	 * wins.
	 */
	String command();

	String help() default "";

	/**
	 * When empty, help shows no usage, and a bad argument names only the command.
	 */
	String usage() default "";
}
