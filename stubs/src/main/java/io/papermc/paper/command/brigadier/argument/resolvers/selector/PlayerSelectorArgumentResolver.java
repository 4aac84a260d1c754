package io.papermc.paper.command.brigadier.argument.resolvers.selector; public class PlayerSelectorArgumentResolver {}
