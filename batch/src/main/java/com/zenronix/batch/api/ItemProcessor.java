/*
 * Contract that turns one item of type T into an Object result.
 */
package com.zenronix.batch.api;

public interface ItemProcessor<T> {

    Object process(T item);

}
