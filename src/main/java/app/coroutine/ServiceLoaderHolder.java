/*
 * Builds, once when the class is initialized, a fixed list holding one PlatformService, read
 * through IteratorSequence and OnceSequence and gathered by SequenceUtils.toList.
 */
package app.coroutine;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceConfigurationError;

import coroutines.Service;
import platform.PlatformService;
import sequences.IteratorSequence;
import sequences.OnceSequence;
import sequences.SequenceUtils;

/**
 * Класс {@link ServiceLoaderHolder}:
 * <br>
 * Хранит список сервисов, собранный при инициализации класса.
 */
public abstract class ServiceLoaderHolder {

    public static final List services;

    static
    {
        Iterator iterator;
        try {
            iterator = Arrays.asList(new Service[]{new PlatformService()}).iterator();
        } catch (Throwable e) {
            throw new ServiceConfigurationError(e.getMessage(), e);
        }
        services = SequenceUtils.toList(new OnceSequence(new IteratorSequence(iterator)));
    }

}
