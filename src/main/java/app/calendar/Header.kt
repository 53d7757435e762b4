package app.calendar

/**
 * One HTTP request header (name and value) for ApiClient.
 */
class Header(var name: String?, var value: String?)
