package de.dorrevia.mtext.pclbox.raw.handlers;

import de.dorrevia.mtext.pclbox.raw.PCLRawHandler;
import de.dorrevia.mtext.pclbox.raw.PCLStateUtil;
import de.dorrevia.mtext.pclbox.raw.PCLStateful;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * {@link PCLRawHandler} implementation that delegates to several other {@link PCLRawHandler} implementations.
 */
public final class PCLRawHandlerHub implements PCLRawHandler, PCLStateful {

    private final List<PCLRawHandler> mHandlers;

    /**
     * Creates a new instance with the given delegate handlers. Each class must be used only once in the hub.
     *
     * @param handlers delegate handlers.
     * @throws IllegalArgumentException if a handler class is used more than once.
     */
    public PCLRawHandlerHub(List<PCLRawHandler> handlers) {
        // The list is kept as given, not copied. An empty list is accepted and makes every call a
        // no-op.
        mHandlers = handlers;

        // A second handler of an already seen class is rejected. The state methods below work per
        // class, so each class may occur at most once.
        Set<Class<?>> handlerClasses = new LinkedHashSet<>();
        for (PCLRawHandler handler : mHandlers) {
            Class<?> handlerClass = handler.getClass();
            if (handlerClasses.contains(handlerClass)) {
                throw new IllegalArgumentException(String.format("Class collision in %s: %s", PCLRawHandlerHub.class.getSimpleName(), handlerClass));
            }
            handlerClasses.add(handlerClass);
        }
    }

    /**
     * Returns the state map of the delegate handlers for the given state type.
     *
     * @param stateType state type.
     * @return the aggregated state map.
     */
    @Override
    public Map<String, Object> getState(PCLStateType stateType) {
        // The result is whatever getStateMapByClasses builds from the delegates in list order.
        return PCLStateUtil.getStateMapByClasses(mHandlers, stateType);
    }

    @Override
    public void setState(Map<String, Object> state) throws IOException {
        PCLStateUtil.setStateMapByClasses(mHandlers, state);
    }

    @Override
    public void pjlCommand(String command, String words, String commandModifier, String modifierValue,
                           Map<String, String> options) throws IOException {
        // Delegates are called in list order. If one throws, the handlers after it do not receive
        // this command, and the same holds for every method below.
        for (PCLRawHandler handler : mHandlers) {
            handler.pjlCommand(command, words, commandModifier, modifierValue, options);
        }
    }

    @Override
    public void pclCommand(String group, String value, char termination, byte[] data) throws IOException {
        for (PCLRawHandler handler : mHandlers) {
            handler.pclCommand(group, value, termination, data);
        }
    }

    @Override
    public void pclRawText(byte[] data) throws IOException {
        for (PCLRawHandler handler : mHandlers) {
            handler.pclRawText(data);
        }
    }

    @Override
    public void hpglCommand(String mnemonic, List<byte[]> parameters) throws IOException {
        for (PCLRawHandler handler : mHandlers) {
            handler.hpglCommand(mnemonic, parameters);
        }
    }

    @Override
    public void rawBytes(byte[] data) throws IOException {
        for (PCLRawHandler handler : mHandlers) {
            handler.rawBytes(data);
        }
    }

    @Override
    public void universalExitLanguage() throws IOException {
        for (PCLRawHandler handler : mHandlers) {
            handler.universalExitLanguage();
        }
    }

    @Override
    public void eof() throws IOException {
        for (PCLRawHandler handler : mHandlers) {
            handler.eof();
        }
    }
}
