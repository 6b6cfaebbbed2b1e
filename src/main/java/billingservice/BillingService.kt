package billingservice

/** The backend's side of the store, as ServiceModule names it. */
typealias BillingService = app.billingservice.BillingService
