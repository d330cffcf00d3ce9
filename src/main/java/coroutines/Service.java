package coroutines;

/** Сервис, который собирает {@link app.coroutine.ServiceLoaderHolder}. */
public interface Service {
}
