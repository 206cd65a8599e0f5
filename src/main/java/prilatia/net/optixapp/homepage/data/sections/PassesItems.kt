/*
 * Declares PassesItems, an empty class with no members.
 */
package prilatia.net.optixapp.homepage.data.sections

class PassesItems {

}
