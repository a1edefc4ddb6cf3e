package lanlabex.genesis.app;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method that never returns null.
 */
@Retention(RetentionPolicy.SOURCE)
@Target(ElementType.METHOD)
@interface NonNullFree
{
}
