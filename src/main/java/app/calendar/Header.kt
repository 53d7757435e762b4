package app.calendar

/**
 * One HTTP request header, as ApiClient adds it to a request.
 */
class Header(var name: String?, var value: String?)
