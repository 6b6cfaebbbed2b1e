package app.provider;

import android.app.Application;

public final class ApplicationServiceProvider implements inject.Provider
{

    // Builds the service from the application and its config, then passes it through the wrapper.
    public static AppService createService(Application application, ServiceConfig config)
    {
        // Callers only ever receive the wrapped service, never the factory's raw instance.
        return service.ServiceWrapper.wrap(ServiceFactoryHost.ServiceFactory.create(application, config));
    }
}
