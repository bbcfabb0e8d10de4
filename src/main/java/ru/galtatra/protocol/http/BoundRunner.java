/*
 * Runs each NanoHTTPD client connection as a task on an executor the caller supplies, keeping live
 * handlers in a list. closeAll closes every listed handler, and closed drops a handler once
 * NanoHTTPD reports it finished.
 */
package ru.galtatra.protocol.http;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

import org.nanohttpd.protocols.http.ClientHandler;
import org.nanohttpd.protocols.http.threading.IAsyncRunner;

/**
 * Обрабатывает соединения HTTP в общем пуле потоков сервиса
 */
public class BoundRunner implements IAsyncRunner {

    private final ExecutorService executorService;

    /**
     * Copy-on-write lets closeAll iterate while handler threads add or remove entries, without
     * ConcurrentModificationException.
     */
    private final List<ClientHandler> running = new CopyOnWriteArrayList<>();

    public BoundRunner(ExecutorService executorService) {
        this.executorService = executorService;
    }

    @Override
    public void closeAll() {
        for (ClientHandler clientHandler : running) {
            clientHandler.close();
        }
    }

    @Override
    public void closed(ClientHandler clientHandler) {
        running.remove(clientHandler);
    }

    @Override
    public void exec(ClientHandler clientHandler) {
        // Added before submit so that closeAll also reaches a handler that is queued but not yet
        // started.
        running.add(clientHandler);
        try {
            executorService.submit(clientHandler);
        } catch (RejectedExecutionException e) {
            // пул остановлен: соединение не обслуживается
            running.remove(clientHandler);
            // No task will ever run this handler, so closing it here is what releases the client
            // connection.
            clientHandler.close();
        }
    }
}
