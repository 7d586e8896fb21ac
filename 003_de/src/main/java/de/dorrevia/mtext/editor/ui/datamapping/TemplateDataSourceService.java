/*
 * Keeps one process-wide instance that discovers data-source providers through ServiceLoader and
 * forwards each data-selection call to a single current provider. initDefaultProvider should run
 * before initProvider, so that a binding no plugin accepts falls back to the default. While no
 * current provider is set, the forwarding methods do nothing or return false.
 */
package de.dorrevia.mtext.editor.ui.datamapping;

import de.dorrevia.mtext.api.databinding.DocumentDataBinding;
import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.api.editor.TemplateDataSourceEvents;
import de.dorrevia.mtext.api.editor.TemplateDataSourceProvider;
import de.dorrevia.mtext.api.editor.TemplateDataSourceServiceProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceLoader;

import javax.swing.JPanel;

public class TemplateDataSourceService {
    /**
     * Created lazily in the synchronized getInstance. The other methods have no locking of their
     * own.
     */
    private static TemplateDataSourceService mService;

    private ServiceLoader<TemplateDataSourceServiceProvider> mLoader;

    private TemplateDataSourceService() {
        mLoader = ServiceLoader.load(TemplateDataSourceServiceProvider.class);
    }

    public synchronized static TemplateDataSourceService getInstance() {
        if (mService == null) {
            mService = new TemplateDataSourceService();
        }
        return mService;
    }

    public void initProvider(DocumentDataBinding documentDataBinding) {
        // Replaces the current provider with the first plugin that accepts the binding, or with
        // the default otherwise. The default is still null if initDefaultProvider has not yet run.
        mCurrentProvider = getProvider(documentDataBinding);
    }

    public void initDefaultProvider(DataSelectionPanel panel) {
        mDefaultProvider = new DefaultTemplateDataSourceService(panel);
    }

    public boolean isUserInteractionNeeded(DocumentDataBinding documentDataBinding) {
        boolean isUserInteractionNeeded = false;
        TemplateDataSourceProvider provider = getProvider();
        if (provider != null) {
            isUserInteractionNeeded = provider.isUserInteractionNeeded(documentDataBinding);
        }
        return isUserInteractionNeeded;
    }

    public void prepareUserInteraction(DocumentDataBinding documentDataBinding, JPanel parentPanel,
            TemplateDataSourceEvents event) {
        TemplateDataSourceProvider provider = getProvider();
        if (provider != null) {
            provider.prepareUserInteraction(documentDataBinding, parentPanel, event);
        }
    }

    public void setupDataBinding(DocumentDataBinding documentDataBinding) throws OperationFailedException {
        TemplateDataSourceProvider provider = getProvider();
        if (provider != null) {
            provider.setupDataBinding(documentDataBinding);
        }
    }

    public boolean confirmValidity(boolean quiet) {
        boolean confirmValidity = false;
        TemplateDataSourceProvider provider = getProvider();
        if (provider != null) {
            confirmValidity = provider.confirmValidity(quiet);
        }
        return confirmValidity;
    }

    private List<TemplateDataSourceProvider> mProviders;

    private TemplateDataSourceProvider mCurrentProvider;

    private DefaultTemplateDataSourceService mDefaultProvider;

    private List<TemplateDataSourceProvider> getProviders() {
        // Plugins are instantiated only once, on first use, and the list is then cached. A factory
        // that returns null is skipped.
        if (mProviders != null) {
            return mProviders;
        }
        mProviders = new ArrayList<>();
        Iterator<TemplateDataSourceServiceProvider> providers = mLoader.iterator();
        while (providers.hasNext()) {
            TemplateDataSourceServiceProvider provider = providers.next();
            TemplateDataSourceProvider dataSourceProvider = provider.newTemplateDataSourceProvider();
            if (dataSourceProvider != null) {
                mProviders.add(dataSourceProvider);
            }
        }
        return mProviders;
    }

    private TemplateDataSourceProvider getProvider(DocumentDataBinding documentDataBinding) {
        TemplateDataSourceProvider result = null;

        List<TemplateDataSourceProvider> providers = getProviders();
        // ServiceLoader iteration order decides priority: the first provider reporting the data
        // source as available wins, even if later ones would also accept it.
        for (TemplateDataSourceProvider provider : providers) {
            boolean available = provider.isDataSourceAvailable(documentDataBinding);
            if (available) {
                result = provider;
                break;
            }
        }
        if (result == null) {
            result = mDefaultProvider;
        }
        return result;
    }

    private TemplateDataSourceProvider getProvider() {
        return mCurrentProvider;
    }
}
