/*
 * Generic single-item counterpart of BatchItemProcessor: it handles one item and returns an
 * untyped Object.
 */
package com.zenronix.batch.service;

public interface ItemProcessor<T> {

    Object process(T item);
}
